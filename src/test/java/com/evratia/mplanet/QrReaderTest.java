/*
 * Tests the QR reader that the page opens through the script bridge. A synthetic camera preview
 * frame holding a generated QR code is pushed through the Robolectric camera shadow. The decoded
 * text is then checked as the activity result, and again as the argument of the page callback once
 * that result is fed back to MainActivity. A blank frame must leave the reader scanning, and the
 * back key must cancel it without calling the page.
 */
package com.evratia.mplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evratia.mplanet.activity.QrReaderActivity;
import com.evratia.zxing.client.android.CaptureActivity;
import com.evratia.zxing.client.android.result.ResultHandler;
import com.evratia.zxing.client.android.result.ResultHandlerFactory;
import com.evratia.zxing.client.android.result.TextResultHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * android.hardware.Camera is deprecated, and the reader is driven through it.
 */
@SuppressWarnings("deprecation")
public class QrReaderTest extends AppTestBase {

	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;

	/** A camera preview frame (NV21) showing the QR code of the text, or a blank one for null. */
	private static byte[] frame(String text) throws Exception {
		// An NV21 frame holds WIDTH*HEIGHT luma bytes followed by half as many chroma bytes. For
		// 640×480 that is 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		// 128 is neutral chroma. The next fill makes the whole luma plane white (255).
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 255);
		if (text != null) {
			// The 300×300 code is centred by offsetting x by (640-300)/2 = 170 and y by
			// (480-300)/2 = 90. Dark modules set luma to 0.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						frame[(y + 90) * WIDTH + x + 170] = 0;
					}
				}
			}
		}
		return frame;
	}

	private ShadowActivity.IntentForResult openQrReader() {
		// "param" becomes the reader's status text, which the first test checks.
		bridge(page()).openQrReader("{\"callback\":\"cb\",\"param\":\"Scan the code\"}");
		idle();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	private static Camera camera(QrReaderActivity reader) {
		// Reads the reader's private "camera" field so its shadow can be fed frames.
		return ReflectionHelpers.getField(reader, "camera");
	}

	@Test
	public void aDecodedQrCodeGoesToThePageCallback() throws Exception {
		ShadowActivity.IntentForResult started = openQrReader();
		assertEquals(MainActivity.TAKE_QR_IMAGE, started.requestCode);
		assertEquals(QrReaderActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("QR_CODE_MODE", started.intent.getStringExtra("SCAN_MODE"));

		ActivityController<QrReaderActivity> controller = Robolectric.buildActivity(QrReaderActivity.class, started.intent).setup();
		QrReaderActivity reader = controller.get();
		assertEquals("Scan the code", ((TextView) reader.findViewById(com.mellelix.android.R.id.status_view)).getText().toString());

		Camera camera = camera(reader);
		// Decoding happens inside the preview callback, so the reader is already finishing when
		// the call returns.
		shadowOf(camera).invokePreviewCallback(frame("HELLO 123"));
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		assertEquals("HELLO 123", shadowOf(reader).getResultIntent().getStringExtra("data"));
		// Pausing must release the camera.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());

		// Hands the reader's result back to MainActivity, which must call the page callback named
		// "cb" with the text as a JSON string.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
		assertEquals("javascript:cb(\"HELLO 123\");", lastUrl(page()));
	}

	@Test
	public void aFrameWithoutACodeKeepsScanningAndBackCancels() throws Exception {
		ShadowActivity.IntentForResult started = openQrReader();
		QrReaderActivity reader = Robolectric.buildActivity(QrReaderActivity.class, started.intent).setup().get();
		shadowOf(camera(reader)).invokePreviewCallback(frame(null));
		assertFalse(reader.isFinishing());

		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).getResultCode());
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(reader).getResultIntent());
		// On cancel, the page URL stays at the start page, meaning no callback script was loaded.
		assertEquals("file:///android_asset/www/index.html", lastUrl(page()));
	}

	@Test
	public void aDecodedResultIsHandledAsText() {
		// Plain text in a QR result must be routed to TextResultHandler.
		ResultHandler handler = ResultHandlerFactory.makeResultHandler(new CaptureActivity(), new Result("HELLO 123", null, null, BarcodeFormat.QR_CODE));
		assertTrue(handler instanceof TextResultHandler);
		assertEquals("HELLO 123", handler.getDisplayContents().toString());
	}
}
