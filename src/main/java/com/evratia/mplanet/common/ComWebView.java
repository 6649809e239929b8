/*
 * A WebView set up for the app's pages. The data constructor enables script and zoom, turns off
 * caching and hands start data to the page by calling pageInit when the first load finishes. It
 * also calls $.openPushNoti when push parameters were given. mailto, tel and sms links open
 * outside apps instead of loading, and touches are only logged.
 */
package com.evratia.mplanet.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.json.JSONObject;

public class ComWebView extends WebView implements View.OnTouchListener {

	/** Push parameters passed to the page after the first load */
	private String custParams = null;

	public ComWebView(Context context) {
		super(context);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public ComWebView(final Context context, final JSONObject data) {
		super(context);

		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// The file-URL settings exist only from JELLY_BEAN on; the check above
		// ICE_CREAM_SANDWICH_MR1 comes to the same level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			settings.setDisplayZoomControls(false);
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		this.setWebChromeClient(new WebChromeClient());

		// empty create
		JSONObject newGetData;
		// With null data the first load still calls pageInit({}), so the page always gets an
		// object.
		if (data == null) {
			newGetData = new JSONObject();
		} else {
			newGetData = data;
		}

		final JSONObject data2send = newGetData;
		// The context must be an Activity, since it is cast here and link intents are started from
		// it.
		final Activity theActivity = (Activity) this.getContext();
		this.setWebViewClient(new WebViewClient() {
			// Kept per client, so reloads and later navigations don't call pageInit or
			// openPushNoti again.
			private boolean isFirst = true;

			@Override
			public void onPageFinished(WebView view, String url) {
				if (this.isFirst) {
					view.loadUrl("javascript:pageInit(" + data2send.toString() + ");");
					
					// The three-argument constructor sets custParams only after this constructor
					// returns; this still works because the field is read when the page finishes,
					// not when the client is made.
					if(ComWebView.this.custParams != null){
						view.loadUrl("javascript:$.openPushNoti(" + ComWebView.this.custParams + ");");
					}
					
					this.isFirst = false;
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean result = false;
				try {
					// Lowercasing with Locale.US makes "MAILTO:" match too, whatever the device
					// locale.
					if (url.toLowerCase(Locale.US).startsWith("mailto:")) {
						Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
						theActivity.startActivity(send);
						result = true;

					} else if (url.toLowerCase(Locale.US).startsWith("tel:")) {
						Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						theActivity.startActivity(dial);
						result = true;

					} else if (url.toLowerCase(Locale.US).startsWith("sms:")) {
						Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
						theActivity.startActivity(sms);
						result = true;

					} else {
						// Other URLs get the default answer, false, so the WebView loads them
						// itself.
						result = super.shouldOverrideUrlLoading(view, url);
					}
				} catch (ActivityNotFoundException e) {
					// No app on the device handles the link
					Log.e(ComWebView.class.getName(), "ActivityNotFoundException : " + e.getMessage());
					// When no app handles the link, true is still returned, so the WebView does
					// not try to load the mailto, tel or sms URL itself.
					result = true;
				}

				return result;
			}
		});

		this.setFocusable(true);
		this.setOnTouchListener(this);
	}

	public ComWebView(Context context, JSONObject data, String custParams) {
		this(context, data);
		this.custParams = custParams;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getPointerCount()) {
		case 1:
			Log.d(this.getClass().getName(), "Point : " + event.getX() + ", " + event.getY());
			break;

		case 2:
			Log.d(this.getClass().getName(), "Point 1 : " + event.getX(0) + ", " + event.getY(0));
			Log.d(this.getClass().getName(), "Point 2 : " + event.getX(1) + ", " + event.getY(1));
			break;

		case 3:
			Log.d(this.getClass().getName(), "Point 1 : " + event.getX(0) + ", " + event.getY(0));
			Log.d(this.getClass().getName(), "Point 2 : " + event.getX(1) + ", " + event.getY(1));
			Log.d(this.getClass().getName(), "Point 3 : " + event.getX(2) + ", " + event.getY(2));
			break;
		}

		// Returning false leaves the event to the WebView, so scrolling and zoom keep working.
		return false;
	}

}
