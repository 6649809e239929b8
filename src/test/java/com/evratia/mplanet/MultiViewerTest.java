/*
 * Covers the page-set viewer. The page bridge's openMultiViewer starts MultiViewerActivity for a
 * result; the test builds it from the started intent, presses its buttons and hands the result
 * back to MainActivity. MainActivity's static pagerList and mIndex hold the page sets and the
 * current one. The started field carries the request from openMultiViewer to handBack, so each
 * handBack must follow its own open.
 */
package com.evratia.mplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evratia.mplanet.activity.MultiViewerActivity;
import com.evratia.mplanet.common.ComWebView;
import com.mellelix.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class MultiViewerTest extends AppTestBase {

	/**
	 * Set by openMultiViewer and read by handBack.
	 */
	private ShadowActivity.IntentForResult started;

	/**
	 * Checks both the request code and the target class before building the viewer from the
	 * intent.
	 */
	private MultiViewerActivity openMultiViewer() {
		bridge(page()).openMultiViewer();
		idle();
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainActivity.TAKE_MULTI_VIEWER, started.requestCode);
		assertEquals(MultiViewerActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(MultiViewerActivity.class, started.intent).setup().get();
	}

	/**
	 * Requires the viewer to have set RESULT_OK, then returns its result intent under the original
	 * request.
	 */
	private void handBack(MultiViewerActivity viewer) {
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
	}

	private static ViewPager pager(MultiViewerActivity viewer) {
		return (ViewPager) viewer.findViewById(R.id.viewpager);
	}

	/** The pager item of the page set at that position. */
	private static View item(MultiViewerActivity viewer, int position) {
		// Moves to the position without smooth scrolling and returns the child whose left edge
		// equals the pager's scroll offset, which is the visible page, rather than trusting child
		// order.
		ViewPager pager = pager(viewer);
		pager.setCurrentItem(position, false);
		idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child.getLeft() == pager.getScrollX()) {
				return child;
			}
		}
		throw new AssertionError("no item at " + position);
	}

	private void openSecondSet() {
		MultiViewerActivity viewer = openMultiViewer();
		viewer.findViewById(R.id.btn_add).performClick();
		// Add sets the result data to NEW; handing that back creates another set.
		assertEquals("NEW", shadowOf(viewer).getResultIntent().getStringExtra("data"));
		handBack(viewer);
	}

	@Test
	public void addOpensANewPageSet() {
		MultiViewerActivity viewer = openMultiViewer();
		assertEquals(1, pager(viewer).getAdapter().getCount());

		viewer.findViewById(R.id.btn_add).performClick();
		handBack(viewer);
		// NEW gives two sets; the new one becomes current at index 1 and loads the start page.
		assertEquals(2, MainActivity.pagerList.size());
		assertEquals(1, MainActivity.mIndex);
		assertEquals("file:///android_asset/www/index.html", lastUrl(page()));

		// The activity made anew starts on its one page set: back asks before exit
		main = controller.recreate().get();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(main.getString(R.string.CMI00001), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void tappingASetsPictureBringsThatSetBack() {
		ComWebView first = page();
		openSecondSet();

		MultiViewerActivity viewer = openMultiViewer();
		assertEquals(2, pager(viewer).getAdapter().getCount());
		// Tapping the first set's picture sets the result to GOBACK and makes index 0 current
		// before any result is handed back.
		item(viewer, 0).findViewById(R.id.captureimg).performClick();
		assertEquals("GOBACK", shadowOf(viewer).getResultIntent().getStringExtra("data"));
		assertEquals(0, MainActivity.mIndex);

		handBack(viewer);
		// After the result, the first set's page is the last child of its parent, so it is drawn
		// above the others.
		ViewGroup window = (ViewGroup) first.getParent();
		assertSame(first, window.getChildAt(window.getChildCount() - 1));
	}

	@Test
	public void closeRemovesASetThatIsNotTheLast() {
		ComWebView first = page();
		openSecondSet();

		MultiViewerActivity viewer = openMultiViewer();
		// With two sets, closing set 0 removes it at once, makes index 0 current and detaches its
		// page.
		item(viewer, 0).findViewById(R.id.btn_close).performClick();
		assertEquals(1, MainActivity.pagerList.size());
		assertEquals(0, MainActivity.mIndex);
		assertNull(first.getParent());

		// Closing the only remaining set is refused, so one set is left.
		item(viewer, 0).findViewById(R.id.btn_close).performClick();
		assertEquals(1, MainActivity.pagerList.size());
	}
}
