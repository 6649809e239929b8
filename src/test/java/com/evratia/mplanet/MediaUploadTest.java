/*
 * Covers media upload. A page's mediaAccess call starts CameraActivity or GalleryActivity for a
 * result, and the test drives that activity. The test then hands the result back to MainActivity
 * with receiveResult, after which MainActivity posts the chosen files and the call's data as
 * multipart form data to the given URL. The request is read from the base class server, and the
 * server's JSON reply goes to the page callback. MediaProvider, registered under the media store
 * authority, answers the gallery's queries with files the test wrote.
 */
package com.evratia.mplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.evratia.mplanet.activity.CameraActivity;
import com.evratia.mplanet.activity.GalleryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MediaUploadTest extends AppTestBase {

	/** The device's media store: its videos and images are files that the test made. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Set by the test before the provider is created; query reads them on every call, so they
		 * must not be null when the gallery opens.
		 */
		static File[] videos;
		static File[] images;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			for (File file : uri.getPath().contains("/video/") ? videos : images) {
				cursor.addRow(new Object[] { file.getAbsolutePath() });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported; each write method reports that nothing changed.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Writes the text into the external storage directory and returns the file, replacing any file
	 * of the same name.
	 */
	private static File file(String name, String content) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Starts the server only on first use, so a second call within one test reuses it; the type
	 * letter picks the camera (I), gallery video (V) or gallery image (P).
	 */
	private ShadowActivity.IntentForResult mediaAccess(String type) throws Exception {
		if (server == null) {
			server().reply("/upload", "{\"saved\":true}");
		}
		bridge(page()).mediaAccess("{\"url\":\"" + server.url("/upload") + "\",\"callback\":\"cb\",\"data\":{\"k\":\"v\"},\"type\":\"" + type + "\"}");
		idle();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/**
	 * Returns the activity's result code and intent to MainActivity under the original request,
	 * then runs queued work so that the upload and callback complete.
	 */
	private void handBack(ShadowActivity.IntentForResult started, Activity activity) {
		shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		runAll();
	}

	private void assertPosted(String part) {
		// The body is the failure message, so a mismatch shows what was actually posted.
		assertTrue(server.bodyText(), server.bodyText().contains(part));
	}

	@Test
	public void photoTakenIsPostedWithTheData() throws Exception {
		ShadowActivity.IntentForResult started = mediaAccess("I");
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(MainActivity.TAKE_CAMERA_IMAGE, started.requestCode);

		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
		// OK is pressed before any picture exists; onPictureTaken is then called directly with a
		// 4x3 JPEG, and the result becomes RESULT_OK.
		camera.findViewById(com.mellelix.android.R.id.btnCameraOk).performClick();
		Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		camera.onPictureTaken(jpeg.toByteArray(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

		handBack(started, camera);
		assertEquals("POST", server.method);
		assertTrue(server.contentType.startsWith("multipart/form-data"));
		// The part is named photo_0.png and its bytes begin with the PNG signature, so the JPEG is
		// re-encoded as PNG before it is sent.
		assertPosted("name=\"attach_file_0\";filename=\"photo_0.png\"\r\n\r\n\u0089PNG");
		assertPosted("name=\"k\"\r\n\r\nv\r\n");
		// The server reply is passed to the callback as an unquoted object.
		assertEquals("javascript:cb({\"saved\":true});", lastUrl(page()));
	}

	@Test
	public void videosCheckedInTheGalleryArePostedUnderTheirNames() throws Exception {
		MediaProvider.videos = new File[] { file("a.mp4", "video a"), file("b.mp4", "video b"), file("c.mp4", "video c") };
		MediaProvider.images = new File[] { file("p.png", "image p") };
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		// Creating the provider under MediaStore.AUTHORITY routes the gallery's media queries to
		// MediaProvider.
		Robolectric.buildContentProvider(MediaProvider.class).create(info);

		ShadowActivity.IntentForResult started = mediaAccess("V");
		assertEquals(MainActivity.TAKE_GALLERY_VIDEO, started.requestCode);
		assertEquals("V", started.intent.getStringExtra("type"));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started.intent).setup().get();
		GridView grid = (GridView) gallery.findViewById(com.mellelix.android.R.id.gvImageList);
		// Type V lists the three videos, not the image.
		assertEquals(3, grid.getAdapter().getCount());
		// Checking positions 0 and 2 selects a and c; the parts are numbered attach_file_0 and
		// attach_file_1 in that order, carry the files' own names, and leave b out.
		for (int i : new int[] { 0, 2 }) {
			grid.getAdapter().getView(i, null, grid).findViewById(com.mellelix.android.R.id.chkImage).performClick();
		}
		gallery.findViewById(com.mellelix.android.R.id.btnGalleryOk).performClick();

		handBack(started, gallery);
		assertPosted("name=\"attach_file_0\";filename=\"a.mp4\"\r\n\r\nvideo a");
		assertPosted("name=\"attach_file_1\";filename=\"c.mp4\"\r\n\r\nvideo c");
		assertTrue(!server.bodyText().contains("video b"));
		assertPosted("name=\"k\"\r\n\r\nv\r\n");
		// Read as a multipart parser reads it: two files, one parameter, then the closing boundary
		MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(server.body, server.contentType));
		// Two file parts and then the field k, in that order.
		String[] contents = { "video a", "video c", "v" };
		assertEquals(contents.length, parts.getCount());
		for (int i = 0; i < contents.length; i++) {
			assertEquals(contents[i], new String(readAll(parts.getBodyPart(i).getInputStream()), StandardCharsets.UTF_8));
		}
		assertTrue(server.bodyText().endsWith("--*****--\r\n"));
		assertEquals("javascript:cb({\"saved\":true});", lastUrl(page()));

		// Type P reuses the same server, and the gallery lists only the one image.
		started = mediaAccess("P");
		assertEquals(MainActivity.TAKE_GALLERY_IMAGE, started.requestCode);
		gallery = Robolectric.buildActivity(GalleryActivity.class, started.intent).setup().get();
		assertEquals(1, ((GridView) gallery.findViewById(com.mellelix.android.R.id.gvImageList)).getAdapter().getCount());
	}

	@Test
	public void cancelInEitherActivityPostsNothing() throws Exception {
		// Cancel in either activity gives RESULT_CANCELED and, once handed back, sends nothing:
		// the server never records a method.
		ShadowActivity.IntentForResult started = mediaAccess("I");
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
		camera.findViewById(com.mellelix.android.R.id.btnCameraCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		handBack(started, camera);

		started = mediaAccess("V");
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started.intent).setup().get();
		gallery.findViewById(com.mellelix.android.R.id.btnGalleryCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
		handBack(started, gallery);
		assertNull(server.method);
	}
}
