/*
 * Reports the device's connectivity to page JavaScript. On a background thread it reads the
 * callback name from the JSON argument and maps the active network to a code: "2" for mobile or
 * WiMAX, "1" for Wi-Fi and "0" when there is no active network. onPostExecute then calls that
 * callback in the WebView with the code as its argument. The callback name is kept in a field
 * between the two steps, so each instance serves one execute call.
 */
package com.evratia.mplanet.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

public class NetworkStatus extends AsyncTask<JSONObject, Void, String>{
    private Activity activity = null;
    private WebView webView = null;
    /**
     * Set in doInBackground; if the "callback" key is missing the JSONException leaves it null,
     * and no callback runs.
     */
    private String callbackFunc = null;
    
    public NetworkStatus(Activity activity, WebView webView){
        this.activity = activity;
        this.webView = webView;
    }
    
    @SuppressLint("DefaultLocale") @Override
    protected String doInBackground(JSONObject... params) {
        JSONObject parameter = params[0];
        String rtnStr = null;
        
        try{
            callbackFunc = parameter.getString("callback");
            
            ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only a null active network yields "0". A listed type in a state other than connected
            // or connecting, or any other network type, leaves rtnStr null, so the page receives
            // the literal null.
            if (cm.getActiveNetworkInfo() != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                
                switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_WIMAX:
                    if (activeNetwork.getState() == NetworkInfo.State.CONNECTED ||
                        activeNetwork.getState() == NetworkInfo.State.CONNECTING){
                        
                        rtnStr = "2";   //Mobile Connect (network online)
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    if (activeNetwork.getState() == NetworkInfo.State.CONNECTED ||
                        activeNetwork.getState() == NetworkInfo.State.CONNECTING){
                        
                        rtnStr = "1";   //Wifi Connect (network online)
                    }
                    break;
                default:
                    break;
                }
            }else{
                rtnStr = "0";   //Network Disconnect. offLine Status.
            }
        }catch(Exception e){
            Log.e(getClass().getName(), "Exception : "+e.getMessage());
            // The null result still reaches onPostExecute, which calls back only if the name was
            // read before the failure.
            return null;
        }
        
        return rtnStr;
    }
    
    @Override
    protected void onPostExecute(String result){
        if(callbackFunc!=null && !callbackFunc.equals("")){
            // The result is inserted unquoted, so the page sees a number such as 2, or null,
            // rather than a string.
            webView.loadUrl("javascript:"+callbackFunc+"("+result+");");
        }
    }
}
