package com.evratia.zxing.client.android.result;

import com.evratia.zxing.client.android.CaptureActivity;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

/**
 * Creates the {@link ResultHandler} for a decoded barcode. Every result type
 * is handled as plain text.
 */
public final class ResultHandlerFactory {

	/**
	 * Static helpers only; no instances are made.
	 */
	private ResultHandlerFactory() {}

	public static ResultHandler makeResultHandler(CaptureActivity activity,
			Result rawResult) {
		ParsedResult result = parseResult(rawResult);

		// Always a TextResultHandler whatever the parsed result type, so supporting another type
		// means branching here.
		return new TextResultHandler(activity, result, rawResult);
	}

	private static ParsedResult parseResult(Result rawResult) {
		return ResultParser.parseResult(rawResult);
	}

}
