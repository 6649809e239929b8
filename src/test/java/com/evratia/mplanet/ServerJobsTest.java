/*
 * Tests the bridge calls that reach a local HTTP server or the app database: form requests, SQL
 * queries, auto-complete, and the MHT, image and file viewers. Each test registers replies on the
 * test server and calls the bridge with a JSON argument. It then runs the queued background and
 * main-thread work and inspects the last script URL loaded into the page. That URL carries the
 * callback's JSON result. Files written to the app folder on external storage are checked byte for
 * byte where the format allows.
 */
package com.evratia.mplanet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evratia.mplanet.activity.ImgViewerActivity;
import com.evratia.mplanet.modules.ExecuteQuery;
import com.evratia.mplanet.modules.Request;
import com.evratia.mplanet.modules.RequestTimeoutTimerTask;
import com.mellelix.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ServerJobsTest extends AppTestBase {

	/**
	 * Builds a solid red PNG of the given size. The quality argument is ignored by PNG
	 * compression.
	 */
	private static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	private static File appFolder(String name) {
		return new File(Environment.getExternalStorageDirectory(), "mPlanet/" + name);
	}

	@Test
	public void requestPostsTheFormAndHandsTheReplyToTheCallback() throws Exception {
		// A reply of {"a":"b"} must come back to the callback with "isSuccess":"S" added.
		server().reply("/r", "{\"a\":\"b\"}");
		bridge(page()).request("{\"url\":\"" + server.url("/r") + "\",\"callback\":\"cb\",\"data\":{\"k\":\"v w\",\"arr\":[\"x\",\"y\"]}}");
		runAll();
		assertEquals("javascript:cb({\"a\":\"b\",\"isSuccess\":\"S\"});", lastUrl(page()));
		assertEquals("POST", server.method);
		String form = server.bodyText();
		// The data object is form-encoded. A space becomes "+", and an array is sent as repeated
		// "arr[]" fields, which appear URL-encoded as "arr%5B%5D".
		assertTrue(form, form.contains("k=v+w") && form.contains("arr%5B%5D=x") && form.contains("arr%5B%5D=y"));

		// A path with no registered reply must give the fixed failure object with count 0.
		bridge(page()).request("{\"url\":\"" + server.url("/none") + "\",\"callback\":\"cb\",\"data\":{}}");
		runAll();
		assertEquals("javascript:cb({\"exception\":\"Request Fail.\",\"isSuccess\":\"F\",\"count\":0});", lastUrl(page()));

		Request noUrl = new Request(main, page());
		// With no "url", the task's own result, read through get(), must report the JSONException.
		noUrl.execute(new JSONObject("{\"callback\":\"cb\",\"data\":{}}"));
		runAll();
		JSONObject result = new JSONObject(noUrl.get());
		assertEquals("F", result.getString("isSuccess"));
		assertTrue(result.getString("exception").startsWith("JSONException : "));
	}

	@Test
	public void aRequestStillWaitingWhenTheTimerFiresIsCancelled() throws Exception {
		// A real single-thread executor lets the request run in the background while the test
		// thread stays free to fire the timeout.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		final CountDownLatch received = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		server().http.createContext("/slow", exchange -> {
			received.countDown();
			try {
				// Holds the reply back until the test releases it, so the request is still waiting
				// when the timer task runs.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});

		Request request = new Request(main, page());
		request.execute(new JSONObject("{\"url\":\"" + server.url("/slow") + "\",\"callback\":\"cb\",\"data\":{}}"));
		// Firing the timeout before the server has the request would not test an in-flight cancel.
		assertTrue(received.await(10, TimeUnit.SECONDS));
		new RequestTimeoutTimerTask(request).run();
		release.countDown();

		String expected = "javascript:cb({\"exception\":\"Network Too Slow To Connect\",\"isSuccess\":\"F\",\"count\":0});";
		// Polls up to 100 times at 50 ms. Each idle() runs main-looper work posted by the
		// background thread, until the timeout callback appears.
		for (int i = 0; i < 100 && !expected.equals(lastUrl(page())); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(expected, lastUrl(page()));
	}

	@Test
	public void localQueriesReadInsertExecuteAndReportErrors() throws Exception {
		bridge(page()).executeQuery("{\"query\":\"INSERT INTO APP_INFO (INFO_ID, INFO_DESC) VALUES (?, ?)\",\"type\":\"I\",\"callback\":\"cb\",\"data\":[\"k1\",\"v1\"]}");
		runAll();
		// An insert reports count 1 for the row it added.
		assertEquals("javascript:cb({\"exception\":\"\",\"isSuccess\":\"S\",\"count\":1});", lastUrl(page()));

		bridge(page()).executeQuery("{\"query\":\"UPDATE APP_INFO SET INFO_DESC = ? WHERE INFO_ID = ?\",\"type\":\"U\",\"callback\":\"cb\",\"data\":[\"v2\",\"k1\"]}");
		runAll();
		// The update reports count 0. The select below still sees "v2", showing the row was
		// changed.
		assertEquals("javascript:cb({\"exception\":\"\",\"isSuccess\":\"S\",\"count\":0});", lastUrl(page()));

		bridge(page()).executeQuery("{\"query\":\"SELECT INFO_ID, INFO_DESC FROM APP_INFO WHERE INFO_ID = ?\",\"type\":\"R\",\"callback\":\"cb\",\"data\":[\"k1\"]}");
		runAll();
		// Column names come back in lower case as the keys of each "list" entry.
		assertEquals("javascript:cb({\"exception\":\"\",\"isSuccess\":\"S\",\"count\":1,\"list\":[{\"info_id\":\"k1\",\"info_desc\":\"v2\"}]});", lastUrl(page()));

		bridge(page()).executeQuery("{\"query\":\"SELECT * FROM NO_TABLE\",\"type\":\"R\",\"callback\":\"cb\",\"data\":[]}");
		runAll();
		// Strips the "javascript:cb(...);" wrapper so the callback argument can be parsed as JSON.
		JSONObject error = new JSONObject(lastUrl(page()).replaceAll("^javascript:cb\\((.*)\\);$", "$1"));
		assertEquals("F", error.getString("isSuccess"));
		assertTrue(error.getString("exception").startsWith("SQLiteException : "));

		ExecuteQuery noQuery = new ExecuteQuery(main, page());
		// An empty query string must fail with "isSuccess":"F".
		noQuery.execute(new JSONObject("{\"query\":\"\",\"type\":\"R\",\"callback\":\"cb\",\"data\":[]}"));
		runAll();
		assertEquals("F", new JSONObject(noQuery.get()).getString("isSuccess"));
	}

	@Test
	public void autoCompleteReturnsTheQueryOrTheRequestAndFailsOnABrokenQuery() throws Throwable {
		bridge(page()).executeQuery("{\"query\":\"INSERT INTO APP_INFO (INFO_ID) VALUES (?)\",\"type\":\"I\",\"callback\":\"cb\",\"data\":[\"seoul\"]}");
		runAll();

		// Type "D" runs the nested local query and returns the result synchronously, in the same
		// shape as executeQuery.
		String rows = bridge(page()).autoComplete("{\"type\":\"D\",\"query\":{\"query\":\"SELECT INFO_ID FROM APP_INFO WHERE INFO_ID LIKE ?\",\"data\":[\"se%\"]}}");
		assertEquals("{\"exception\":\"\",\"isSuccess\":\"S\",\"count\":1,\"list\":[{\"info_id\":\"seoul\"}]}", rows);

		server().reply("/ac", "{\"list\":[\"busan\"]}");
		// Type "R" posts the nested request. The reply gains "isSuccess":"S", and the body is the
		// form-encoded data.
		String reply = bridge(page()).autoComplete("{\"type\":\"R\",\"request\":{\"url\":\"" + server.url("/ac") + "\",\"data\":{\"q\":\"bu\"}}}");
		assertEquals("{\"list\":[\"busan\"],\"isSuccess\":\"S\"}", reply);
		assertEquals("q=bu", server.bodyText());

		// A "D" call whose query has no SQL must fail instead of throwing.
		JSONObject broken = new JSONObject(bridge(page()).autoComplete("{\"type\":\"D\",\"query\":{\"data\":[]}}"));
		assertEquals("F", broken.getString("isSuccess"));

		// An empty argument returns "" and shows an alert. It runs on the bridge thread, and
		// idle() lets the dialog appear.
		onBridgeThread(() -> assertEquals("", bridge(page()).autoComplete("")));
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.CME00001), shadowOf(alert).getMessage().toString());
	}

	@Test
	public void mhtViewTurnsTheDownloadIntoHtmlWithItsImage() throws Exception {
		byte[] image = png(4, 4);
		// A multipart/related MHT with an HTML part and a base64 PNG part. The HTML refers to the
		// image by the PNG part's Content-Location.
		String mht = "MIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/related; boundary=\"BOUND\"; type=\"text/html\"\r\n\r\n"
				+ "--BOUND\r\nContent-Type: text/html; charset=\"utf-8\"\r\nContent-Location: http://host.example/doc.html\r\n\r\n"
				+ "<html><body><img src=\"http://host.example/images/logo.png\"></body></html>\r\n"
				+ "--BOUND\r\nContent-Type: image/png\r\nContent-Transfer-Encoding: base64\r\nContent-Location: http://host.example/images/logo.png\r\n\r\n"
				+ Base64.getMimeEncoder().encodeToString(image) + "\r\n"
				+ "--BOUND--\r\n";
		server().reply("/doc.mht", mht);

		bridge(page()).loadMhtView("{\"url\":\"" + server.url("/doc.mht") + "\",\"callback\":\"cb\"}");
		runAll();
		String url = lastUrl(page());
		assertTrue(url, url.matches("javascript:cb\\('file://.*\\.html'\\);"));
		File html = new File(url.replaceAll("^javascript:cb\\('file://(.*)'\\);$", "$1"));
		String text = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
		// (?s) lets "." span line breaks, so the first img src is found anywhere in the saved
		// HTML.
		String src = text.replaceAll("(?s).*<img src=\"([^\"]*)\".*", "$1");
		// The src must resolve, relative to the HTML's folder, to a file holding exactly the
		// original PNG bytes.
		assertArrayEquals(image, Files.readAllBytes(new File(html.getParentFile(), src).toPath()));
	}

	@Test
	public void imagePreviewSavesTheImageInTheAppFolder() throws Exception {
		server().reply("/img/photo.png", png(8, 6));
		bridge(page()).loadImgView("{\"url\":\"" + server.url("/img/photo.png") + "\",\"callback\":\"cb\"}");
		runAll();
		// The file name is taken from the last path segment of the URL.
		File saved = appFolder("photo.png");
		assertEquals("javascript:cb('file://" + saved.getAbsolutePath() + "');", lastUrl(page()));
		// Decoding the saved file confirms it is a readable 8-pixel-wide image.
		assertEquals(8, BitmapFactory.decodeFile(saved.getAbsolutePath()).getWidth());
	}

	@Test
	public void fileViewerOpensAViewerForTheTypeOrTellsThePage() throws Exception {
		server().reply("/files/a.pdf", "%PDF-1.4 test");
		String arguments = "{\"url\":\"" + server.url("/files/a.pdf") + "\",\"callback\":\"cb\"}";
		bridge(page()).loadFileViewer(arguments);
		runAll();
		File saved = appFolder("a.pdf");
		assertEquals("%PDF-1.4 test", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// With no activity resolving a PDF viewer, the file is still saved and the page gets
		// 'true' instead of a viewer being started.
		assertEquals("javascript:cb('true');", lastUrl(page()));
		assertNull(shadowOf(main).getNextStartedActivity());

		Intent view = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT).setDataAndType(Uri.fromFile(saved), "application/pdf");
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.pdf";
		viewer.activityInfo.name = "com.example.pdf.Viewer";
		// Registers a viewer for ACTION_VIEW on this file's URI with type application/pdf, so the
		// second call can start it.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(view, viewer);
		bridge(page()).loadFileViewer(arguments);
		runAll();
		// The viewer start is read from the application's shadow, not the activity's.
		Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("application/pdf", started.getType());
		assertEquals(Uri.fromFile(saved), started.getData());
	}

	@Test
	public void viewersWhoseDownloadFailsNeitherSaveNorCallBack() throws Exception {
		// Starts the server with no replies, so every download below fails.
		server();
		String before = lastUrl(page());
		bridge(page()).loadMhtView("{\"url\":\"" + server.url("/none.mht") + "\",\"callback\":\"cb\"}");
		bridge(page()).loadImgView("{\"url\":\"" + server.url("/none.png") + "\",\"callback\":\"cb\"}");
		bridge(page()).loadFileViewer("{\"url\":\"" + server.url("/none.pdf") + "\",\"callback\":\"cb\"}");
		runAll();
		// None of the three failing calls may load a callback script.
		assertEquals(before, lastUrl(page()));
		assertTrue(!appFolder("none.png").exists() && !appFolder("none.pdf").exists());
	}

	@Test
	public void imageViewerShowsTheImageAtTheUrl() throws Exception {
		server().reply("/big.png", png(12, 9));
		bridge(page()).openImgViewer("{\"url\":\"" + server.url("/big.png") + "\"}");
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ImgViewerActivity.class.getName(), intent.getComponent().getClassName());

		ImgViewerActivity viewer = Robolectric.buildActivity(ImgViewerActivity.class, intent).setup().get();
		// The viewer downloads the image in the background, so queued work must run before the
		// image view is read.
		runAll();
		ImageView imageView = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		assertEquals(12, shown.getWidth());
		assertEquals(9, shown.getHeight());
	}
}
