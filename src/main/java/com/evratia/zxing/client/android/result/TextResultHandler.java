/*
 * Adds nothing to ResultHandler, so a plain-text barcode is shown through its parsed result's
 * display text.
 */
package com.evratia.zxing.client.android.result;

import com.evratia.zxing.client.android.CaptureActivity;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Handles a barcode as plain text.
 */
public final class TextResultHandler extends ResultHandler {

	public TextResultHandler(CaptureActivity activity, ParsedResult result, Result rawResult) {
		super(activity, result, rawResult);
	}
}
