/*
 * Exercises the JavaScript bridge that pages in the main activity call. Each test invokes a
 * ScriptBridge or PopupScriptBridge method with a JSON argument string and drains the main looper
 * with idle(). It then checks the effect: the latest dialog, the last URL loaded into a web view,
 * a started intent, a broadcast, or the state of the page stack and side drawer. The tests share
 * the MainActivity held by the base class and its static page list, popup view and drawer. Page
 * changes also need animate(), so that the delayed steps of a transition have run before the new
 * page is read.
 */
package com.evratia.mplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evratia.mplanet.bridge.PopupScriptBridge;
import com.evratia.mplanet.bridge.ScriptBridge;
import com.evratia.mplanet.common.ComWebView;
import com.evratia.mplanet.common.Util;
import com.evratia.mplanet.common.vo.ComPageVO;
import com.evratia.mplanet.modules.SideDrawer;
import com.evratia.mplanet.sample.InitActivity;
import com.mellelix.android.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BridgeTest extends AppTestBase {

	/**
	 * Returns the most recently shown alert as Robolectric records it, so once a newer dialog
	 * opens, older ones can no longer be reached through this helper.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Checks that the latest dialog is still showing and compares its title and message text;
	 * callers dismiss the old dialog first, so that isShowing proves a new one appeared.
	 */
	private void assertDialog(String title, String message) {
		assertTrue(dialog().isShowing());
		assertEquals(title, shadowOf(dialog()).getTitle().toString());
		assertEquals(message, shadowOf(dialog()).getMessage().toString());
	}

	/**
	 * Sends only a key-down for the back key straight to onKeyDown, then drains the looper so that
	 * the dialog or script call it posts has run before the caller asserts.
	 */
	private void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Lets the page animations run to their end, as the screen draws them. */
	private static void animate() {
		// Advances the main looper clock by one second and runs every task scheduled within it,
		// which covers the delayed steps of a page transition.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	/**
	 * Always sends the fixed data object {"n":1}, which is what pageInit on the new page later
	 * receives, as the stack test checks.
	 */
	private void changePage(String url) {
		bridge(page()).changePage("{\"url\":\"" + url + "\",\"data\":{\"n\":1}}");
		idle();
		animate();
	}

	@Test
	public void backKeyAsksBeforeExitGoesBackOnLaterPagesAndClosesPopups() {
		// On the first page the back key does not navigate; it opens a confirmation dialog.
		back();
		assertDialog(main.getString(R.string.CT00003), main.getString(R.string.CMI00001));
		// Choosing the positive answer must not finish the activity; the dialog checked next is
		// the one that appears after that choice.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(main.getString(R.string.CBT00001), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(main.isFinishing());

		// exitApp also asks through a dialog, but here it is the negative button that finishes the
		// activity.
		bridge(page()).exitApp();
		idle();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(main.isFinishing());

		// Once a second page is on the stack, back is passed to the page script as a history call
		// rather than shown as a dialog.
		changePage("file:///android_asset/www/index.html?p=2");
		back();
		assertEquals("javascript:$.historyBack();", lastUrl(page()));

		// While a popup is open, back goes to the popup view's script.
		bridge(page()).openPopup("{\"url\":\"file:///android_asset/www/index.html\",\"title\":\"T\",\"content\":\"C\"}");
		idle();
		back();
		assertEquals("javascript:$.closePopup();", lastUrl(MainActivity.popupView));
	}

	@Test
	public void alertShowsTitleAndContentAndBadArgumentsShowTheErrorAlert() {
		bridge(page()).openAlert("{\"title\":\"T\",\"content\":\"C\"}");
		idle();
		assertDialog("T", "C");
		// The alert's button is the neutral one, and it carries the CBT00001 label.
		assertEquals(main.getString(R.string.CBT00001), dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		// Empty text, an object with neither key, and an object with no content all give the
		// shared error alert, so both title and content are required.
		for (String broken : new String[] { "", "{}", "{\"title\":\"T\"}" }) {
			dialog().dismiss();
			bridge(page()).openAlert(broken);
			idle();
			assertDialog(main.getString(R.string.CT00004), main.getString(R.string.CME00001));
		}
	}

	@Test
	public void pageStackAddsMovesTrimsAndJumps() throws Throwable {
		ComWebView start = page();
		// The first page set; its page index counts from 0 for the starting page.
		ComPageVO pages = MainActivity.pagerList.get(0);

		// After a page change the index moves to 1, and only the current page stays in the view
		// tree, so the start page is detached.
		changePage("file:///android_asset/www/index.html?p=2");
		ComWebView second = page();
		assertNotSame(start, second);
		assertEquals(1, pages.getPageIndex());
		assertEquals("file:///android_asset/www/index.html?p=2", lastUrl(second));
		assertNotNull(second.getParent());
		assertNull(start.getParent());
		// pageInit, with the data from the change, runs only once the new page has finished
		// loading.
		finishLoading(second);
		assertEquals("javascript:pageInit({\"n\":1});", lastUrl(second));

		// A checkNavi call made off the main thread posts its answer, so the last URL is unchanged
		// until idle(); on a page with one before it, the answer is showBack.
		onBridgeThread(() -> bridge(second).checkNavi());
		assertEquals("javascript:pageInit({\"n\":1});", lastUrl(second));
		idle();
		assertEquals("javascript:$.showBack();", lastUrl(second));

		bridge(second).historyBack();
		idle();
		animate();
		assertSame(start, page());
		assertNotNull(start.getParent());
		assertNull(second.getParent());
		// On the start page, with a page after it, checkNavi answers showForward.
		bridge(start).checkNavi();
		idle();
		assertEquals("javascript:$.showForward();", lastUrl(start));

		bridge(start).historyForward();
		idle();
		animate();
		assertSame(second, page());

		// Going back and then changing page drops the page that was ahead: the list [start,
		// second] becomes [start, p=3], size 2, not 3.
		bridge(second).historyBack();
		idle();
		animate();
		changePage("file:///android_asset/www/index.html?p=3");
		assertEquals(2, pages.getPageList().size());
		assertEquals("file:///android_asset/www/index.html?p=3", lastUrl(page()));

		// Jumping to a URL that is not in the stack keeps the index at 1 and the size at 2, and
		// the start page stays first.
		bridge(page()).jumpPage("{\"url\":\"file:///android_asset/www/index.html?p=4\",\"data\":{}}");
		idle();
		assertEquals(1, pages.getPageIndex());
		assertEquals(2, pages.getPageList().size());
		assertSame(start, pages.getPageList().get(0));

		// Jumping to the first page's URL trims the stack to that one entry: index 0, size 1.
		bridge(page()).jumpPage("{\"url\":\"file:///android_asset/www/index.html\",\"data\":{}}");
		idle();
		assertEquals(0, pages.getPageIndex());
		assertEquals(1, pages.getPageList().size());
		assertEquals("file:///android_asset/www/index.html", lastUrl(page()));
	}

	@Test
	public void popupOpensOverThePageTalksToItAndCloses() throws Throwable {
		ComWebView parent = page();
		// The popup's title and content reach its page as the pageInit argument once loading
		// finishes.
		bridge(parent).openPopup("{\"url\":\"file:///android_asset/www/index.html\",\"title\":\"T\",\"content\":\"C\"}");
		idle();
		ComWebView popup = MainActivity.popupView;
		assertNotNull(popup.getParent());
		finishLoading(popup);
		assertEquals("javascript:pageInit({\"title\":\"T\",\"content\":\"C\"});", lastUrl(popup));

		// The popup view exposes its bridge under the name android_popup; the test takes it from
		// the shadow so it can call it the way the popup script would.
		PopupScriptBridge popupBridge = (PopupScriptBridge) shadowOf(popup).getJavascriptInterface("android_popup");
		// A call forwarded to the parent is posted, not run at once: the parent still shows its
		// page URL until idle(), and then it evaluates the code with a semicolon appended.
		onBridgeThread(() -> popupBridge.callParentObject("f(1)"));
		assertEquals("file:///android_asset/www/index.html", lastUrl(parent));
		idle();
		assertEquals("javascript:f(1);", lastUrl(parent));

		// Closing clears the static popup reference and detaches the view.
		popupBridge.closePopup();
		idle();
		assertNull(MainActivity.popupView);
		assertNull(popup.getParent());
	}

	@Test
	public void nativePopupStartsTheNamedActivityOnly() {
		// Only a class name that resolves to an activity starts anything; an unknown name starts
		// nothing.
		bridge(page()).openNativePopup("{\"classname\":\"InitActivity\"}");
		idle();
		assertEquals(InitActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		bridge(page()).openNativePopup("{\"classname\":\"NoSuchActivity\"}");
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void sideMenuTogglesAndRefreshes() {
		SideDrawer drawer = MainActivity.mSlidingMenu;
		// The drawer only scrolls when computeScroll is called, so the test calls it by hand after
		// letting the animation time pass.
		animate();
		drawer.computeScroll();
		assertTrue(drawer.isClosed());

		bridge(page()).openSideMenu();
		idle();
		animate();
		drawer.computeScroll();
		assertFalse(drawer.isClosed());

		// openSideMenu toggles, so a second call closes the open drawer.
		bridge(page()).openSideMenu();
		idle();
		animate();
		drawer.computeScroll();
		assertTrue(drawer.isClosed());

		// Dragged open, then dragged closed
		View behind = (View) drawer.getRightBehindView().getParent().getParent();
		// behind is the container two levels above the right behind view; its scrollX shows how
		// far a drag has moved the drawer.
		bridge(page()).openSideMenu();
		idle();
		animate();
		drawer.computeScroll();
		// Dragging left from 100 to 70 while the drawer is open leaves scrollX at 0, and releasing
		// keeps it there.
		assertTrue(drawer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0)));
		drawer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 70, 50, 0));
		assertEquals(0, behind.getScrollX());
		drawer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 70, 50, 0));
		animate();
		drawer.computeScroll();
		assertEquals(0, behind.getScrollX());

		// Dragging right by 30 sets scrollX to -30, so the container follows the finger with the
		// sign reversed; releasing then closes the drawer.
		drawer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		drawer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 130, 50, 0));
		assertEquals(-30, behind.getScrollX());
		drawer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 130, 50, 0));
		animate();
		drawer.computeScroll();
		assertTrue(drawer.isClosed());

		// Refresh reloads the drawer's web view with pageInit and an empty string.
		bridge(page()).refreshSideMenu();
		idle();
		assertEquals("javascript:pageInit('');", lastUrl((WebView) drawer.getRightBehindView()));
	}

	@Test
	public void mailTelAndSmsLinksStartTheirIntents() {
		WebViewClient client = shadowOf(page()).getWebViewClient();
		// Each pair holds a link and the intent action it must start: mailto and sms use SENDTO,
		// tel uses DIAL, and the link itself is the intent data.
		String[][] links = { { "mailto:a@b.example", Intent.ACTION_SENDTO }, { "tel:0123", Intent.ACTION_DIAL }, { "sms:0123", Intent.ACTION_SENDTO } };
		for (String[] link : links) {
			assertTrue(client.shouldOverrideUrlLoading(page(), link[0]));
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(link[1], intent.getAction());
			assertEquals(link[0], intent.getDataString());
		}
		// Ordinary http links are left to the web view: the client returns false and no activity
		// starts.
		assertFalse(client.shouldOverrideUrlLoading(page(), "http://www.example.com/"));
		assertNull(shadowOf(main).getNextStartedActivity());

		// A device with no app for the link
		shadowOf(main.getApplication()).checkActivities(true);
		// checkActivities(true) makes Robolectric reject intents that no activity resolves; the
		// client still reports the link as handled.
		assertTrue(client.shouldOverrideUrlLoading(page(), "mailto:a@b.example"));
	}

	@Test
	public void touchesOnAPageReachItsTouchListener() {
		page().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// A touch-down is logged under ComWebView's class name with x and y as floats; reading
		// entry 0 assumes nothing earlier was logged under that tag.
		assertEquals("Point : 10.0, 20.0", ShadowLog.getLogsForTag(ComWebView.class.getName()).get(0).msg);
	}

	@Test
	public void contactBrowserBadgeAndDeviceInfo() {
		ScriptBridge bridge = bridge(page());
		// addContact maps phnno and name onto the phone and name extras of the contacts insert
		// intent.
		bridge.addContact("{\"phnno\":\"0123\",\"name\":\"Kim\"}");
		idle();
		Intent contact = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
		assertEquals("0123", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("Kim", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

		bridge.openBrowser("{\"url\":\"http://www.example.com/\"}");
		idle();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/", browser.getDataString());

		// The count arrives as the string "3" under param and is broadcast as an int, together
		// with the package name and activity class name.
		bridge.updateBadgeCnt("{\"param\":\"3\"}");
		idle();
		List<Intent> broadcasts = shadowOf(main.getApplication()).getBroadcastIntents();
		// The last broadcast is taken because the application may have sent others before.
		Intent badge = broadcasts.get(broadcasts.size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(3, badge.getIntExtra("badge_count", 0));
		assertEquals("com.mellelix.android", badge.getStringExtra("badge_count_package_name"));
		assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));

		bridge.getDeviceInfo("{\"callback\":\"cb\"}");
		idle();
		// The callback receives the base class DEVICE_ID as a quoted string.
		assertEquals("javascript:cb(\"" + DEVICE_ID + "\");", lastUrl(page()));
	}

	@Test
	public void deviceJobsMissingAFieldShowTheErrorAlert() {
		ScriptBridge bridge = bridge(page());
		// Kept so the test can show that no callback URL was loaded by any failing call.
		String before = lastUrl(page());
		// Each call leaves out a key its method needs (param, url, the other coordinates,
		// callback).
		Runnable[] calls = {
				() -> bridge.updateBadgeCnt("{\"count\":\"3\"}"),
				() -> bridge.openBrowser("{\"link\":\"http://www.example.com/\"}"),
				() -> bridge.getDistance("{\"callback\":\"cb\",\"param\":{\"lat1\":37.5}}"),
				() -> bridge.getDeviceInfo("{\"name\":\"cb\"}") };
		for (Runnable call : calls) {
			call.run();
			idle();
			assertDialog(main.getString(R.string.CT00004), main.getString(R.string.CME00001));
			dialog().dismiss();
		}
		assertEquals(before, lastUrl(page()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void distanceIsWhatLocationComputes() {
		bridge(page()).getDistance("{\"callback\":\"cb\",\"param\":{\"lat1\":37.5,\"lon1\":127.0,\"lat2\":35.1,\"lon2\":129.0}}");
		idle();
		Location from = new Location("");
		from.setLatitude(37.5);
		from.setLongitude(127.0);
		Location to = new Location("");
		to.setLatitude(35.1);
		to.setLongitude(129.0);
		// The expected text is built from Location.distanceTo on the same two points and Java's
		// float-to-string conversion, rather than from a fixed number.
		assertEquals("javascript:cb(\"" + from.distanceTo(to) + "\");", lastUrl(page()));
	}

	@Test
	public void networkChecksAnswerForWifiMobileAndNone() {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobileOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		// The active network type maps to a code passed unquoted: wifi 1, mobile 2, none 0.
		Object[][] cases = { { wifi, "1" }, { mobile, "2" }, { null, "0" } };
		for (Object[] c : cases) {
			shadowOf(cm).setActiveNetworkInfo((NetworkInfo) c[0]);
			bridge(page()).checkNetwork("{\"callback\":\"cb\"}");
			runAll();
			assertEquals("javascript:cb(" + c[1] + ");", lastUrl(page()));
		}

		// Util's checks read the info for each network type, not the active network: mobile
		// becomes offline once its info is disconnected, and wifi is offline when it has no info.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		assertTrue(Util.isOnlineToWifi(main));
		assertTrue(Util.isOnlineToMobile(main));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOff);
		assertFalse(Util.isOnlineToMobile(main));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertFalse(Util.isOnlineToWifi(main));
	}

	@Test
	public void currentLocationGivesTheLastFixOrMinusOneOrAsksForLocation() {
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS enabled but no last fix, the callback gets -1 for both coordinates and no
		// update listener is left registered.
		bridge(page()).currentLocation("{\"callback\":\"cb\"}");
		runAll();
		assertEquals("javascript:cb({\"latitude\":-1,\"longitude\":-1});", lastUrl(page()));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.25);
		// A last known GPS fix is passed to the callback as plain numbers.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		bridge(page()).currentLocation("{\"callback\":\"cb\"}");
		runAll();
		assertEquals("javascript:cb({\"latitude\":37.5,\"longitude\":127.25});", lastUrl(page()));

		// With both providers disabled, the page gets no callback and a dialog appears instead.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		bridge(page()).currentLocation("{\"callback\":\"cb\"}");
		runAll();
		assertDialog(main.getString(R.string.CT00002), main.getString(R.string.CMI00002));
	}
}
