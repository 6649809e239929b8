/*
 * Turns the scanner screen into a picker that hands the decoded text back to its caller. A
 * successful decode stores the text under "data" in the launching intent and finishes with
 * RESULT_OK. Pressing Back finishes with RESULT_CANCELED.
 */
package com.evratia.mplanet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;

import com.evratia.zxing.client.android.CaptureActivity;
import com.google.zxing.Result;

public class QrReaderActivity extends CaptureActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is looked up by name at run time rather than through R, so a layout named
		// activity_qrreader must exist in this package's resources.
		this.setContentView(getResources().getIdentifier("activity_qrreader", "layout", getPackageName()));
	}
	
	@Override
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		Intent result = this.getIntent();
		// The launching intent itself is reused as the result, so any extras the caller sent come
		// back alongside "data".
		result.putExtra("data", rawResult.getText());
		this.setResult(Activity.RESULT_OK, result);
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent result = this.getIntent();
				this.setResult(Activity.RESULT_CANCELED, result);
				this.finish();
			}
		}

		return false;

	}

}
