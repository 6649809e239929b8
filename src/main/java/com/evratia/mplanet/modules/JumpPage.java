/*
 * Opens a new full-screen ComWebView for a given URL on top of the current page, slides it in from
 * the right, and removes the previous web view when the animation ends. It reads the current page
 * stack from MainActivity.pagerList at MainActivity.mIndex. It sets the page index to 0 for the
 * app's index.html and to 1 for any other URL, cuts the stack to that length and appends the new
 * view. The net effect is that the stack holds at most the root page and the page just opened.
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

/**
 * <pre>
 * 현재 Page를 변경하는 JavaScript 처리 INTERFACE
 * </pre>
 */
public class JumpPage {

	// activity : 현재 Activity 정보
	// comWebView : 이동할 대상이 되는 WebView 정보
	// viewGroup : 현재 WebView 부모 객체
	// pageIdx : 넘어갈 페이지 정보
	private Activity activity = null;
	/**
	 * comWebView and viewGroup are fields so the animation listener can remove the old view later;
	 * a second execute before the animation ends replaces them first.
	 */
	private ComWebView comWebView = null;
	private ViewGroup viewGroup = null;
	private int pageIdx = 0;

	public JumpPage(Activity activity) {
		this.activity = activity;
	}

	public void execute(JSONObject parameter) {

		// 현재 webview list 정보 확인
		ComPageVO pageVO = MainActivity.pagerList.get(MainActivity.mIndex);
		pageIdx = pageVO.getPageIndex();
		// The view on screen is the one at the stored page index in the current pager entry.
		comWebView = pageVO.getPageList().get(pageIdx);

		// 현재 webview의 parent 정보 확인
		viewGroup = (ViewGroup) comWebView.getParent();

		// 호출 URL 및 data 정보 확인 처리
		String url;
		JSONObject data;

		try {

			// 지정한 html 페이지 url 확인
			url = parameter.getString("url");

			// html 페이지 내에서 사용하는 정보 확인
			data = parameter.getJSONObject("data");

		} catch (JSONException e) {
			// JSON 파싱 오류 시 문제 내용을 포함해 로그 출력
			Log.e(getClass().getName(), "JSONException : " + e.getMessage());

			// If url or data is missing, no view is added and the page stack is left unchanged.
			return;
		}

		// 지정한 정보로 ComWebView 생성 및 현 Activity로 view 추가
		ComWebView webView = new ComWebView(activity, data);
		ScriptBridge scriptBridge = new ScriptBridge(activity, webView);
		// The bridge is reachable from the page's JavaScript under the name "android".
		webView.addJavascriptInterface(scriptBridge, "android");
		webView.loadUrl(url);
		activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// 화면 전환 애니메이션 적용 처리
		Animation animation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("appear_from_right", "anim", activity.getPackageName()));
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// The removal is posted to the handler, so it runs after the animation callback
				// returns instead of changing the view tree inside it.
				new Handler().post(new Runnable() {
					public void run() {
						viewGroup.removeView(comWebView);
						if (MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()) {
							MainActivity.mSlidingMenu.closeRightSide();
						}
					}
				});
			}
		});
		webView.startAnimation(animation);

		// 첫 페이지가 index.html 일 경우 무조건 0 번째 페이지로 적용
		if ("file:///android_asset/www/index.html".equalsIgnoreCase(url)) {
			pageVO.setPageIndex(0);
		} else {
			pageVO.setPageIndex(1);
		}

		// 적용되고 있는 페이지 정보를 고려해 저장된 리스트에서 항목 삭제 처리
		while (pageVO.getPageIndex() < pageVO.getPageList().size()) {
			pageVO.getPageList().remove(pageVO.getPageList().size() - 1);
		}
		pageVO.getPageList().add(webView);
	}
}
