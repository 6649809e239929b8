/*
 * Frame layout that hosts a ViewPager and passes it every touch made anywhere on the container.
 * Each constructor adds a layout found by name as the first child, and the pager is picked up
 * after XML inflation.
 */
package com.evratia.mplanet.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class ViewPagerContainer extends FrameLayout {
	
	public ViewPagerContainer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public ViewPagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ViewPagerContainer(Context context) {
		super(context);
		initView();
	}

	private ViewPager mPager;

	@SuppressLint("NewApi")
	private void initView() {
		Log.d("ViewPagerContainer","getContext().getPackageName() : "+getContext().getPackageName());
		View v = inflate(getContext(), getResources().getIdentifier("activity_multiviewer", "layout", getContext().getPackageName()), null);
		addView(v);
		// Above API 10, child clipping is turned off and software drawing is used, so neighbouring
		// pages can be drawn outside the pager's bounds.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			setClipChildren(false);
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void onFinishInflate() {
		// Index 0 holds the view added in the constructor, so the first child declared in XML must
		// be the ViewPager.
		mPager = (ViewPager) getChildAt(1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches reach the pager only after onFinishInflate has set mPager; coordinates are
		// passed through unchanged.
		return mPager.dispatchTouchEvent(ev);
	}
}
