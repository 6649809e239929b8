/*
 * Runs an HTTP request for page JavaScript and returns the outcome to a named callback.
 * doInBackground flattens the JSON "data" object into Properties and arms a timer that cancels
 * this task after Util.FORCE_TIME_OUT. It then sends the request through Util.connection or
 * Util.connectionForWebSvc, chosen by the xml2json_useflg string resource. The reply becomes a
 * JSON string tagged isSuccess "S", or a ComResVO failure marked "F". onPostExecute hands that
 * string to the callback; if the timer cancelled the task, onCancelled sends a "Network Too Slow
 * To Connect" failure instead.
 */
package com.evratia.mplanet.modules;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.evratia.mplanet.common.Util;
import com.evratia.mplanet.common.vo.ComResVO;

import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class Request extends AsyncTask<JSONObject, Void, String>{
    private Activity activity = null;
    private WebView webView = null;
    /**
     * Written on the worker thread in doInBackground and read on the UI thread in onPostExecute or
     * onCancelled.
     */
    private String callbackFunc = null;
    
    public Request(Activity activity, WebView webView){
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    protected String doInBackground(JSONObject... params) {
        JSONObject parameter = params[0];
        String rtnStr = null;
        String url = null;
        Properties dataArgs = new Properties();
        
        try{
            url = parameter.getString("url");
            callbackFunc = parameter.getString("callback");
            
            JSONObject data = parameter.getJSONObject("data");
            Iterator<String> iterator = data.keys();
            String key = null;
            
            while(iterator.hasNext()){
                key = iterator.next();
                
                // An array value becomes one entry per element, keyed with "[]-" and its index:
                // tags ["a","b"] gives "tags[]-0"="a" and "tags[]-1"="b". Any other value is
                // stored as its string form.
                if(data.get(key) instanceof JSONArray){
                    JSONArray jSONArray = data.getJSONArray(key);
                    
                    for(int i = 0; i < jSONArray.length(); i++){
                        dataArgs.put(key+"[]-"+i, jSONArray.getString(i));
                    }
                }
                else{
                    dataArgs.put(key, data.getString(key));
                }
            }
            
        }catch(JSONException e){
            Log.e(getClass().getName(), "JSONException : "+e.getMessage());
            ComResVO returnVO = new ComResVO("JSONException : "+e.getMessage(), "F", 0, null);
            // The failure is returned as a JSON string, but the callback runs only if "callback"
            // was read before the exception.
            return returnVO.getJSONObject().toString();
        }
        
        // If the request outlasts the timeout, the timer task calls cancel(true); AsyncTask then
        // discards this method's result and runs onCancelled instead of onPostExecute.
        Timer timer = new Timer();
        timer.schedule(new RequestTimeoutTimerTask(this), Util.FORCE_TIME_OUT);
        String result = null;
        // The flag counts as off when the resource is absent (id 0), empty or "false", which
        // selects Util.connection. "true" in any case selects connectionForWebSvc. Any other value
        // calls neither, leaving result null and producing "Request Fail.".
        if(activity.getResources().getIdentifier("xml2json_useflg", "string", activity.getPackageName())==0 ||
           "".equalsIgnoreCase(activity.getString(activity.getResources().getIdentifier("xml2json_useflg", "string", activity.getPackageName()))) ||
           "false".equalsIgnoreCase(activity.getString(activity.getResources().getIdentifier("xml2json_useflg", "string", activity.getPackageName())))){
            result = Util.connection(url, dataArgs);
        }
        else if("true".equalsIgnoreCase(activity.getString(activity.getResources().getIdentifier("xml2json_useflg", "string", activity.getPackageName())))){
            result = Util.connectionForWebSvc(url, dataArgs);
        }
        // Stops the timer once the request has returned, so it cannot cancel a task that has
        // already finished.
        timer.cancel();
        
        try{
            if(result == null){
                ComResVO returnVO = new ComResVO("Request Fail.", "F", 0, null);
                rtnStr = returnVO.getJSONObject().toString();
            }
            else{
                // The same flag test picks the parser: plain replies are parsed as JSON, while
                // web-service replies are read as XML through XML.toJSONObject. In both cases
                // isSuccess "S" is added, replacing any isSuccess key already in the reply.
                if(activity.getResources().getIdentifier("xml2json_useflg", "string", activity.getPackageName())==0 ||
                   "".equalsIgnoreCase(activity.getString(activity.getResources().getIdentifier("xml2json_useflg", "string", activity.getPackageName()))) ||
                   "false".equalsIgnoreCase(activity.getString(activity.getResources().getIdentifier("xml2json_useflg", "string", activity.getPackageName())))){
                    JSONObject list = new JSONObject(result);
                    list.put("isSuccess", "S");
                    rtnStr = list.toString();
                }
                else if("true".equalsIgnoreCase(activity.getString(activity.getResources().getIdentifier("xml2json_useflg", "string", activity.getPackageName())))){
                    JSONObject list = XML.toJSONObject(result);
                    list.put("isSuccess", "S");
                    rtnStr = list.toString();
                }
            }
        }catch(Exception e){
            // A reply that is not valid JSON or XML ends here and is turned into a failure object.
            Log.e(getClass().getName(), "Exception : "+e);
            ComResVO returnVO = new ComResVO("Exception : "+e.getMessage(), "F", 0, null);
            rtnStr = returnVO.getJSONObject().toString();
        }
        
        Log.d("Request", "list : "+rtnStr);
        
        return rtnStr;
    }
    
    @Override
    protected void onCancelled(){
        // Runs in place of onPostExecute after the timeout's cancel(true), so the page still gets
        // a failure object.
        if(callbackFunc!=null && !callbackFunc.equals("")){
            ComResVO returnVO = new ComResVO("Network Too Slow To Connect", "F", 0, null);
            webView.loadUrl("javascript:"+callbackFunc+"("+returnVO.getJSONObject().toString()+");");
        }
    }
    
    @Override
    protected void onPostExecute(String result){
        if(callbackFunc!=null && !callbackFunc.equals("")){
            // Every path through doInBackground sets a JSON object string, which is inserted as a
            // literal argument.
            webView.loadUrl("javascript:"+callbackFunc+"("+result+");");
        }
    }
}
