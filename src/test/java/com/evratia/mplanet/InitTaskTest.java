/*
 * Runs the master-data sync end to end. Each test opens InitActivity through the page bridge,
 * builds it from the started intent, runs queued work with runAll(), and then reads the app
 * database and the server log. startStub launches a Python script as a separate process, reads its
 * first output line to learn the port, and points the JVM's HTTP proxy at it so the app's plain
 * HTTP requests reach it. stopStub removes the proxy properties and ends the process. The script's
 * stderr goes to a temporary log, which the tests read to see which requests were made.
 */
package com.evratia.mplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evratia.mplanet.sample.InitActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Runs the master-data sync against the server stand-in in stubs/, reached through the JDK's proxy settings. */
public class InitTaskTest extends AppTestBase {

	/**
	 * The script process; it runs from startStub until stopStub ends it.
	 */
	private Process stub;
	/**
	 * Receives the script's stderr, which log() reads back.
	 */
	private File stubLog;

	@Before
	public void startStub() throws Exception {
		stubLog = File.createTempFile("stub", ".log");
		// Port 0 leaves the choice of port to the script, which reports the port it took on its
		// first output line.
		stub = new ProcessBuilder("python3", "stubs/master_server.py", "--port", "0").redirectError(stubLog).start();
		// Blocks until the script prints its first line; the regex keeps only the text after the
		// last colon, so "host:54321" gives "54321".
		String listening = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", listening.replaceAll(".*:", ""));
	}

	@After
	public void stopStub() {
		// Cleared so that later tests are not sent through a proxy that no longer exists.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		stub.destroy();
		stubLog.delete();
	}

	/**
	 * Performs one complete sync and returns the activity so the test can check that it finished
	 * itself.
	 */
	private InitActivity sync() {
		bridge(page()).openNativePopup("{\"classname\":\"InitActivity\"}");
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		InitActivity activity = Robolectric.buildActivity(InitActivity.class, intent).setup().get();
		runAll();
		return activity;
	}

	/**
	 * Returns column 0 of the first row as text; the query must return at least one row.
	 */
	private static String single(String query) {
		SQLiteDatabase db = ((App) main().getApplication()).getDbHelper().getDatabase();
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}

	/**
	 * Reads the activity through MainActivity's static context, which the static helper single
	 * needs.
	 */
	private static MainActivity main() {
		return (MainActivity) MainActivity.getContext();
	}

	private String log() throws Exception {
		return new String(Files.readAllBytes(stubLog.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void firstRunDownloadsTheDatabaseThenFetchesWhatChangedAndASecondRunOnlyAsks() throws Exception {
		assertTrue(sync().isFinishing());

		// The first run stores today's date for all three tables, in the order country, location,
		// vessel.
		String today = LocalDate.now().toString();
		assertEquals(today + "|" + today + "|" + today, single("SELECT COUNTRY || '|' || LOCATION || '|' || VSL_CNTR FROM IHANJIN_INFO"));
		assertEquals("6", single("SELECT COUNT(*) FROM MDM_LOCATION"));
		assertEquals("BUSAN NEW PORT", single("SELECT LOC_NM FROM MDM_LOCATION WHERE LOC_CD = 'KRPUS'"));
		assertEquals("ROTTERDAM", single("SELECT LOC_NM FROM MDM_LOCATION WHERE LOC_CD = 'NLRTM'"));
		assertEquals("4", single("SELECT COUNT(*) FROM MDM_COUNTRY"));
		assertEquals("UNITED STATES OF AMERICA", single("SELECT CNT_NM FROM MDM_COUNTRY WHERE CNT_CD = 'US'"));
		assertEquals("4", single("SELECT COUNT(*) FROM MDM_VSL_CNTR"));
		assertEquals("OCEAN EUROPA", single("SELECT VSL_ENG_NM FROM MDM_VSL_CNTR WHERE VSL_CD = 'OCEU'"));
		// first holds the whole log so far; the second run's requests are the text that follows
		// it.
		String first = log();
		assertTrue(first, first.contains("\"GET http://m.shipping.example/mobile/app.sqlite"));
		assertTrue(first, first.contains("f_cmd=12 eai_evnt_dt=2026-06-30 00:00:00"));
		assertTrue(first, first.contains("f_cmd=16 eai_evnt_dt=2026-07-31 00:00:00"));

		assertTrue(sync().isFinishing());
		String second = log().substring(first.length());
		assertFalse(second, second.contains("app.sqlite"));
		// The stored dates are now today's, so only f_cmd=11 is asked with today; no 12, 14 or 16
		// request is made, and the row count stays 6.
		assertTrue(second, second.contains("f_cmd=11 eai_evnt_dt=" + today + " 00:00:00"));
		assertFalse(second, second.matches("(?s).*f_cmd=1[246].*"));
		assertEquals("6", single("SELECT COUNT(*) FROM MDM_LOCATION"));
	}

	@Test
	public void aFailedDownloadOrARowMissingItsFieldsEndsTheSyncWithNoTransactionLeftOpen() throws Exception {
		// The test's server in the stub's place: no database file, and rows without their fields
		server().reply("/mobile/COMMON.do", "{\"list\":[{\"pagerows\":\"1\"}]}");
		// Sends this test's requests to the base class server instead of the script.
		System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
		assertTrue(sync().isFinishing());

		SQLiteDatabase db = ((App) main.getApplication()).getDbHelper().getDatabase();
		// Old dates stored locally send the next run to the row requests, whose rows come back
		// without their fields.
		db.execSQL("CREATE TABLE IHANJIN_INFO (COUNTRY TEXT, LOCATION TEXT, VSL_CNTR TEXT)");
		db.execSQL("INSERT INTO IHANJIN_INFO VALUES ('2026-01-01', '2026-01-01', '2026-01-01')");
		assertTrue(sync().isFinishing());
		// After the failing rows, no transaction may remain open and the old dates must stay as
		// they were.
		Future<Boolean> inTransaction = tasks.submit(db::inTransaction);
		tasks.runAll();
		assertFalse(inTransaction.get());
		assertEquals("2026-01-01|2026-01-01|2026-01-01", single("SELECT COUNTRY || '|' || LOCATION || '|' || VSL_CNTR FROM IHANJIN_INFO"));
	}
}
