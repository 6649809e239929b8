/*
 * Holds a decoded barcode's raw and parsed forms together with the scanning activity; the
 * package-private constructor lets only classes in this package create handlers.
 */
package com.evratia.zxing.client.android.result;

import com.evratia.zxing.client.android.CaptureActivity;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Holds a decoded barcode, its parsed form and the activity that shows it.
 */
public abstract class ResultHandler {

	private final CaptureActivity activity;
	private final ParsedResult result;
	private final Result rawResult;

	ResultHandler(CaptureActivity activity, ParsedResult result, Result rawResult) {
		this.activity = activity;
		this.result = result;
		this.rawResult = rawResult;
	}

	/**
	 * The text to show for this barcode.
	 */
	public CharSequence getDisplayContents() {
		// Uses the parsed result's own display form of its content.
		return result.getDisplayResult();
	}
}
