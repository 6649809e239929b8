/*
 * Shows one pager page per open page set, each as a snapshot of that set's current web view, and
 * reports the user's choice with RESULT_OK and a "data" extra: "NEW" to add a set, "GOBACK" for
 * back or for tapping a snapshot. It reads and changes MainActivity's static pagerList and mIndex
 * directly, so the caller sees the chosen or adjusted index and any closed sets once this screen
 * finishes.
 */
package com.evratia.mplanet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evratia.mplanet.MainActivity;
import com.evratia.mplanet.common.ComWebView;
import com.evratia.mplanet.common.vo.ComPageVO;

/**
 * <pre>
 * 열려 있는 페이지 묶음(MainActivity.pagerList)을 ViewPager 로 보여주는 화면
 * </pre>
 */
public class MultiViewerActivity extends Activity {

	private PagerAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("layout_viewpager", "layout", getPackageName()));

		adapter = new PageAdapter();
		ViewPager viewPager = (ViewPager) findViewById(getResources().getIdentifier("viewpager", "id", getPackageName()));
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(MainActivity.mIndex);

		// 새 페이지 묶음 추가
		findViewById(getResources().getIdentifier("btn_add", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith("NEW");
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWith("GOBACK");
			// Consumes back so the default handling, which would finish with no result, does not
			// run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishWith(String data) {
		Intent result = new Intent();
		result.putExtra("data", data);
		setResult(RESULT_OK, result);
		finish();
	}

	// 페이지 묶음을 닫는다. 마지막 하나는 남긴다.
	private void closePage(int position) {
		if (MainActivity.pagerList.size() <= 1) {
			return;
		}

		ComPageVO comPageVO = MainActivity.pagerList.remove(position);
		// Detaches the closed set's web views from whatever layout holds them, so they no longer
		// show there.
		for (ComWebView webView : comPageVO.getPageList()) {
			ViewGroup parent = (ViewGroup) webView.getParent();
			if (parent != null) {
				parent.removeView(webView);
			}
		}

		// Keeps mIndex on the same set. With sets A, B, C and mIndex 2, closing 0 moves it to 1,
		// still C. Closing the last set at mIndex 2 leaves size 2, so it becomes 1.
		if (MainActivity.mIndex > position || MainActivity.mIndex == MainActivity.pagerList.size()) {
			MainActivity.mIndex--;
		}
		adapter.notifyDataSetChanged();
	}

	private class PageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return MainActivity.pagerList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View item = getLayoutInflater().inflate(getResources().getIdentifier("layout_pageritem", "layout", getPackageName()), container, false);

			// 페이지 묶음의 현재 페이지 화면
			ComPageVO comPageVO = MainActivity.pagerList.get(position);
			ComWebView webView = comPageVO.getPageList().get(comPageVO.getPageIndex());
			// Bitmap.createBitmap rejects a zero size, so a web view not yet laid out gives a 1 x
			// 1 blank snapshot instead.
			Bitmap capture = Bitmap.createBitmap(Math.max(webView.getWidth(), 1), Math.max(webView.getHeight(), 1), Bitmap.Config.ARGB_8888);
			webView.draw(new Canvas(capture));

			ImageView captureImg = (ImageView) item.findViewById(getResources().getIdentifier("captureimg", "id", getPackageName()));
			captureImg.setImageBitmap(capture);
			captureImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is fixed when the item is made; recreation forced by
					// getItemPosition keeps it right after a close.
					MainActivity.mIndex = position;
					finishWith("GOBACK");
				}
			});

			item.findViewById(getResources().getIdentifier("btn_close", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closePage(position);
				}
			});

			container.addView(item);
			return item;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes notifyDataSetChanged rebuild every item, so listeners capture fresh positions
			// and snapshots are taken again after a set is closed.
			return POSITION_NONE;
		}
	}
}
