/*
 * Checks what MainActivity sets up on launch. The app database gets the APP_INFO table and the
 * mPlanet folder is created on external storage. A single page loads the start page with the
 * "android" script interface, and pageInit runs after loading. The push settings are saved, the
 * MQTT service is started, and the side menu loads its own page. The topic checked here is the one
 * PushTest publishes to.
 */
package com.evratia.mplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.webkit.WebView;

import com.evratia.mplanet.bridge.ScriptBridge;
import com.evratia.mplanet.service.MQTTService;

import java.io.File;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsTheFirstPageAndSavesThePushSettings() {
		Cursor tables = ((App) main.getApplication()).getDbHelper().getDatabase()
				.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'APP_INFO'", null);
		assertEquals(1, tables.getCount());
		tables.close();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "mPlanet").isDirectory());

		assertEquals(1, MainActivity.pagerList.size());
		WebView first = page();
		assertEquals("file:///android_asset/www/index.html", lastUrl(first));
		assertTrue(shadowOf(first).getJavascriptInterface("android") instanceof ScriptBridge);
		finishLoading(first);
		// pageInit is called only after the page finishes loading.
		assertEquals("javascript:pageInit({\"title\":\"mPlanet\"});", lastUrl(first));

		SharedPreferences settings = main.getSharedPreferences("mPlanet", 0);
		assertEquals(DEVICE_ID, settings.getString("deviceid", null));
		assertEquals("tcp://localhost:1883", settings.getString("broker", null));
		// The topic is the fixed prefix followed by the device id.
		assertEquals("com.mellelix.android/" + DEVICE_ID, settings.getString("topic", null));

		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(MQTTService.class.getName(), service.getComponent().getClassName());

		// The right-hand view behind the sliding menu is a WebView loading the side-menu page.
		assertEquals("file:///android_asset/www/sidemenu.html", lastUrl((WebView) MainActivity.mSlidingMenu.getRightBehindView()));
	}
}
