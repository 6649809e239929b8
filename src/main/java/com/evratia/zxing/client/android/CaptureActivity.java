/*
 * Scans barcodes from the live camera preview. onResume opens the camera, sets the reader's format
 * hints and registers for surface and frame callbacks, and every preview frame is decoded until
 * onPause releases the camera. A decoded result is turned into display text by
 * ResultHandlerFactory and shown in status_view, and scanning carries on afterwards. startPreview
 * may run before the surface exists, so surfaceCreated calls it again.
 */
package com.evratia.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.evratia.zxing.client.android.result.ResultHandler;
import com.evratia.zxing.client.android.result.ResultHandlerFactory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Shows the camera preview on preview_view and decodes its frames. A decoded
 * barcode goes to {@link #handleDecode(Result, Bitmap, float)}.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = CaptureActivity.class.getSimpleName();

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private TextView statusView;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onResume() {
		super.onResume();

		statusView = (TextView) findViewById(getResources().getIdentifier("status_view", "id", getPackageName()));
		statusView.setText(getIntent().getStringExtra("CUSTOM_MESSAGE"));

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Only "QR_CODE_MODE" narrows decoding to QR codes; with empty hints the reader tries
		// every format it supports.
		if ("QR_CODE_MODE".equals(getIntent().getStringExtra("SCAN_MODE"))) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		}
		reader.setHints(hints);

		camera = Camera.open();
		camera.setPreviewCallback(this);

		SurfaceView surfaceView = (SurfaceView) findViewById(getResources().getIdentifier("preview_view", "id", getPackageName()));
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Does nothing if the surface is not yet valid, in which case surfaceCreated starts it
		// later.
		startPreview();
	}

	@Override
	protected void onPause() {
		// Removing the callback keeps the next onResume from registering the same listener twice.
		surfaceHolder.removeCallback(this);
		if (camera != null) {
			// Cleared before release so no frame arrives for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		if (camera == null || surfaceHolder.getSurface() == null || !surfaceHolder.getSurface().isValid()) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "IOException : " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Uses the whole frame as the luminance area, with no crop and no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);

		Result rawResult;
		try {
			rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No barcode in this frame
			return;
		} finally {
			// Runs on both success and failure, so state from this frame does not carry into the
			// next.
			reader.reset();
		}

		int[] pixels = source.renderThumbnail();
		int width = source.getThumbnailWidth();
		Bitmap barcode = Bitmap.createBitmap(pixels, width, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
		// The thumbnail is half the preview size, so a 640 x 480 frame gives 320 x 240 and a scale
		// factor of 0.5.
		handleDecode(rawResult, barcode, (float) width / size.width);
	}

	/**
	 * A barcode was found: shows its text in status_view.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
		statusView.setText(resultHandler.getDisplayContents());
	}
}
