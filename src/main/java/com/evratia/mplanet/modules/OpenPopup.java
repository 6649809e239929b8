/*
 * Opens a full-screen, transparent popup web view over the activity. The URL, title and content
 * come from the JSON argument, and title and content are rewrapped into a new object for
 * ComWebView. The view is stored in the static MainActivity.popupView. It gets a PopupScriptBridge
 * linking it to the calling WebView under the name "android_popup" and is switched to software
 * layer rendering where the platform has it. It then loads the URL, is added on top of the
 * activity content and fades in.
 */
package com.evratia.mplanet.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

import com.evratia.mplanet.MainActivity;
import com.evratia.mplanet.bridge.PopupScriptBridge;
import com.evratia.mplanet.common.ComWebView;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPopup{
    private Activity activity = null;
    private WebView webView = null;
    
    public OpenPopup(Activity activity, WebView webView){
        this.activity = activity;
        this.webView = webView;
    }
    
    @SuppressLint("InlinedApi") 
    public void execute(JSONObject parameter){
        String url = "";
        JSONObject jsonObject;
        
        try {
            jsonObject = new JSONObject();
            url = parameter.getString("url");
            jsonObject.put("title", parameter.getString("title"));
            jsonObject.put("content", parameter.getString("content"));
        } catch (JSONException e) {
            Log.e(getClass().getName(), "JSONException : "+e.getMessage());
            // A missing key aborts before any view is created, so the value already held in
            // MainActivity.popupView is left as it was.
            return;
        }
        
        // Replaces whatever MainActivity.popupView held before, so other code reading that static
        // field sees only the newest popup.
        MainActivity.popupView = new ComWebView(activity, jsonObject);
        PopupScriptBridge popupScriptBridge = new PopupScriptBridge(MainActivity.popupView, webView);
        MainActivity.popupView.addJavascriptInterface( popupScriptBridge, "android_popup" );
        MainActivity.popupView.setBackgroundColor(Color.TRANSPARENT);
        
        // setLayerType exists from API 11, the first level above GINGERBREAD_MR1, and is called
        // reflectively; any failure is only logged and the popup still opens with default
        // rendering.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
            try {
                Method method  = View.class.getMethod("setLayerType", new Class[] { int.class, Paint.class });
                method.invoke(MainActivity.popupView, new Object[] { View.LAYER_TYPE_SOFTWARE, new Paint() });
            } catch (Exception e) {
                Log.e(getClass().getName(), "Exception : "+e.getMessage());
            }
        }
        
        MainActivity.popupView.loadUrl(url);
        activity.addContentView(MainActivity.popupView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // The animation is looked up by name at runtime; if no anim resource named
        // appear_from_alpha exists, getIdentifier returns 0 and loadAnimation throws.
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("appear_from_alpha", "anim", activity.getPackageName()));
        MainActivity.popupView.startAnimation(myFadeInAnimation);
    }
}
