/*
 * Runs the app in Robolectric as a device would and prints what it shows: the first page's URL,
 * its script bridge, the side menu, the saved push settings and the push service's first log
 * lines. When a proxy is configured, it also opens the sync screen through the bridge and prints
 * the synced master data. Each step needs the one before, since the static page list and the
 * started service come from MainActivity's startup.
 */
package com.evratia.mplanet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.evratia.mplanet.bridge.ScriptBridge;
import com.evratia.mplanet.common.ComWebView;
import com.evratia.mplanet.sample.InitActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the device would (App, then MainActivity) and prints what it shows.
 * Run: mvn -B test -Dtest=AppStart (with mosquitto running, the push service connects).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The device's part: external storage and a device id
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Set before the activity is built, so startup finds a device id as it would on a device.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ComWebView page = MainActivity.pagerList.get(0).getPageList().get(0);
		ShadowWebView shadowPage = shadowOf(page);
		System.out.println("page loaded: " + shadowPage.getLastLoadedUrl());
		// The shadow web view never loads pages itself, so the page-finished callback is called by
		// hand.
		shadowPage.getWebViewClient().onPageFinished(page, shadowPage.getLastLoadedUrl());
		System.out.println("page init: " + shadowPage.getLastLoadedUrl());
		System.out.println("bridge android: " + shadowPage.getJavascriptInterface("android"));

		WebView sideMenu = (WebView) MainActivity.mSlidingMenu.getRightBehindView();
		System.out.println("side menu: " + shadowOf(sideMenu).getLastLoadedUrl());

		SharedPreferences settings = activity.getSharedPreferences("mPlanet", 0);
		System.out.println("device id: " + settings.getString("deviceid", null));
		System.out.println("broker: " + settings.getString("broker", null));
		System.out.println("topic: " + settings.getString("topic", null));

		Intent service = shadowOf(activity).getNextStartedService();
		System.out.println("service started: " + service.getComponent().getClassName());
		// startCommand runs onStartCommand, whose connection runs on a real thread outside the
		// main looper.
		Robolectric.buildService(com.evratia.mplanet.service.MQTTService.class, service).create().startCommand(0, 1);
		// Waits at most 50 x 100 ms, five seconds, for that thread's first log line, whether a
		// connection or an error.
		for (int i = 0; i < 50 && ShadowLog.getLogsForTag("MQTTService").isEmpty(); i++) {
			TimeUnit.MILLISECONDS.sleep(100);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MQTTService")) {
			System.out.println("push service: " + item.msg);
		}

		// With the proxy settings that lead to the master-data stub, a page opens the sync sample
		if (System.getProperty("http.proxyHost") != null) {
			((ScriptBridge) shadowPage.getJavascriptInterface("android")).openNativePopup("{\"classname\":\"InitActivity\"}");
			// Runs the work the bridge posted to the main thread, so the started activity's intent
			// can be read next.
			shadowOf(Looper.getMainLooper()).idle();
			Activity sync = Robolectric.buildActivity(InitActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
			// Up to ten seconds, idling the main looper each round so the sync's posted results
			// run until it finishes.
			for (int i = 0; i < 100 && !sync.isFinishing(); i++) {
				TimeUnit.MILLISECONDS.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Cursor info = ((App) activity.getApplication()).getDbHelper().getDatabase().rawQuery("SELECT COUNTRY, LOCATION, VSL_CNTR, (SELECT COUNT(*) FROM MDM_LOCATION) FROM IHANJIN_INFO", null);
			// Expects one row; the last column counts the location rows.
			info.moveToFirst();
			System.out.println("master data synced to " + info.getString(0) + " / " + info.getString(1) + " / " + info.getString(2) + ", locations: " + info.getString(3));
			info.close();
		}
	}
}
