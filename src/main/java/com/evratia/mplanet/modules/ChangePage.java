/*
 * Pushes a new web page onto the current page stack. It builds a ComWebView with a ScriptBridge,
 * lays it over the activity and slides it in, and only after the animation removes the previous
 * view from the layout. The stack is the ComPageVO at MainActivity.pagerList[mIndex]; its index
 * and list change at once, while view removal waits.
 */
package com.evratia.mplanet.modules;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evratia.mplanet.MainActivity;
import com.evratia.mplanet.bridge.ScriptBridge;
import com.evratia.mplanet.common.ComWebView;
import com.evratia.mplanet.common.vo.ComPageVO;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePage {
	private Activity activity = null;

	public ChangePage(Activity activity) {
		this.activity = activity;

	}

	public void execute(JSONObject parameter) {
		final ComPageVO comPageVO = MainActivity.pagerList.get(MainActivity.mIndex);
		String url =null;
		JSONObject data = null;
		try {
			url = parameter.getString("url");
			data = parameter.getJSONObject("data");
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "JSONException : " + e.getMessage());
			return;
		}  

		// The "data" object goes to the new view, and the bridge is exposed to page scripts under
		// the name "android".
		ComWebView webView = new ComWebView(activity, data);                                
	    final ScriptBridge scriptBridge = new ScriptBridge(activity, webView);

        webView.addJavascriptInterface(scriptBridge, "android");
        webView.loadUrl(url);

        // addContentView adds the view on top of the current content, so the old view stays
        // visible until the listener removes it.
        activity.addContentView(webView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        Animation animation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("appear_from_right", "anim", activity.getPackageName()));
        // 현재 페이지 애니메이션이 종료되고
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 뷰를 삭제한다.
                new Handler().post(new Runnable(){
                    @Override
                    public void run() {
                        // Read again at run time, after pageIndex was incremented below, so
                        // pageIndex - 1 is the view shown before this push. A first push moves -1
                        // to 0, which has no earlier view.
                        ComPageVO comPageVO = MainActivity.pagerList.get(MainActivity.mIndex);
                        // 시작 페이지가 아니면 이전 웹뷰를 제거
                        if(comPageVO.getPageIndex() != 0){
                            ComWebView lastWebView = comPageVO.getPageList().get(comPageVO.getPageIndex() - 1);
                            ViewGroup parentView = (ViewGroup)lastWebView.getParent();
                            parentView.removeView(lastWebView);
                        }

                        if(MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()) {
                            MainActivity.mSlidingMenu.closeRightSide();
                        }
                    }
                });

            }
        });

        webView.startAnimation(animation);

		// Drops views above the new index before adding. Example: index 1 with size 3 becomes
		// index 2, the list is cut to size 2, and the new view lands at position 2.
		comPageVO.setPageIndex(comPageVO.getPageIndex() +1);
		while(comPageVO.getPageIndex() < comPageVO.getPageList().size()){
		    comPageVO.getPageList().remove(comPageVO.getPageList().size()-1); 
		}        
		comPageVO.getPageList().add(webView); 
	}
}
