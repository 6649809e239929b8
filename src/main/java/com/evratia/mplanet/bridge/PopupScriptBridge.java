/*
 * Lets script in a popup web view act on the native side. closePopup removes and destroys the
 * popup and clears MainActivity.popupView. callParentObject runs a script string in the parent
 * page. Both run on the UI thread through a posted Handler, because script-interface calls arrive
 * on another thread.
 */
package com.evratia.mplanet.bridge;

import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evratia.mplanet.MainActivity;
import com.evratia.mplanet.common.ComWebView;

public class PopupScriptBridge {

	public static final String NAME = "android_popup";
	private Handler handler = null;

	private ComWebView webView = null;
	private WebView parentWebView = null;

	public PopupScriptBridge(ComWebView popupWebView, WebView parentWebView) {
		// The Handler binds to the looper of the thread building the bridge, so it must be built
		// on the UI thread for the posted view work to run there.
		this.handler = new Handler();
		this.webView = popupWebView;
		this.parentWebView = parentWebView;
	}

	@JavascriptInterface
	public void closePopup() {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup parent = (ViewGroup) PopupScriptBridge.this.webView.getParent();
				parent.removeView(PopupScriptBridge.this.webView);
				PopupScriptBridge.this.webView.destroy();
				MainActivity.popupView = null;
			}
		});
	}

	@JavascriptInterface
	public void callParentObject(final String objectStr) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				// The string is run as script in the parent page, so "foo(1)" becomes
				// "javascript:foo(1);".
				parentWebView.loadUrl("javascript:" + objectStr + ";");
			}
		});
	}

}
