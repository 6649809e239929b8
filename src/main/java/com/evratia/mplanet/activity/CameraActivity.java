/*
 * Shows a live camera preview; OK takes one picture and returns it as a byte array in the "data"
 * extra with RESULT_OK, and Cancel returns RESULT_CANCELED with no data. One Camera is opened in
 * onCreate, attached to the preview surface once that surface exists, and stopped and released in
 * onDestroy.
 */
package com.evratia.mplanet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.evratia.mplanet.common.Util;

import java.io.IOException;

/**
 * <pre>
 * 카메라 미리보기를 보여주고 찍은 사진을 PNG 바이트로 돌려주는 화면
 * </pre>
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

	/**
	 * Opened in onCreate and set back to null after release in onDestroy, so it is never used
	 * again after destroy.
	 */
	private Camera camera = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("activity_camera", "layout", getPackageName()));

		camera = Camera.open();

		// 미리보기 화면
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		((FrameLayout) findViewById(getResources().getIdentifier("cameraPreview", "id", getPackageName()))).addView(preview);

		findViewById(getResources().getIdentifier("btnCameraOk", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the JPEG callback is given and the shutter and raw callbacks are null, so
				// onPictureTaken receives compressed JPEG bytes.
				camera.takePicture(null, null, CameraActivity.this);
			}
		});

		findViewById(getResources().getIdentifier("btnCameraCancel", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Bitmap bitmap = Util.bytesToBitmap(data);
		// takePicture leaves the preview stopped, so without the restart below the screen would
		// stay frozen on the last frame.
		if (bitmap == null) {
			// 사진을 읽지 못한 경우 미리보기로 돌아간다
			camera.startPreview();
			return;
		}

		Intent result = new Intent();
		result.putExtra("data", Util.bitmapToBytes(bitmap));
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Runs only once the surface exists, because attaching the camera earlier in onCreate
			// would leave it no surface to draw on.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(getClass().getName(), "IOException : " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onDestroy() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}
}
