/*
 * Starts MultiViewerActivity from the given activity, so the result comes back with the
 * TAKE_MULTI_VIEWER request code.
 */
package com.evratia.mplanet.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import com.evratia.mplanet.MainActivity;
import com.evratia.mplanet.activity.MultiViewerActivity;

/**
 * <pre>
 * MultiViewerActivity 화면으로 전환해주는 클래스
 * </pre>
 */
public class MultiViewer {

	// Activity : 현재 Activity 정보
	private Activity activity = null;

	public MultiViewer(Activity activity) {
		this.activity = activity;
	}

	@SuppressLint("InlinedApi")
	public void execute() {
		// Intent 생성 및 실행 처리
		Intent intent = new Intent(activity, MultiViewerActivity.class);
		// The request code lets the activity's result handler tell this viewer's result apart from
		// others.
		activity.startActivityForResult(intent, MainActivity.TAKE_MULTI_VIEWER);
	}
}
