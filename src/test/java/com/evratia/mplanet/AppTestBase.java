/*
 * Gives each test a started MainActivity plus helpers that act as a page would: find the current
 * web view and its bridge, finish loads, call the bridge from a non-UI thread, and run queued
 * work. AsyncTasks go to a paused executor, so no background work runs until runAll drains it
 * together with the main looper. A test that needs a backend calls server() for a loopback HTTP
 * stub, which stopServer shuts down after the test.
 */
package com.evratia.mplanet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.evratia.mplanet.bridge.ScriptBridge;
import com.evratia.mplanet.common.ComWebView;
import com.evratia.mplanet.common.vo.ComPageVO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app as the device does (App, then MainActivity) and gives the tests a page's view of it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {
	protected static final String DEVICE_ID = "0123456789abcdef";

	protected ActivityController<MainActivity> controller;
	protected MainActivity main;
	/**
	 * Holds every AsyncTask the app queues until runAll runs it.
	 */
	protected final PausedExecutorService tasks = new PausedExecutorService();
	protected Server server;

	@Before
	public void startApp() {
		// The device's part: external storage and a device id
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// The field is static, so it is cleared before each start.
		MainActivity.popupView = null;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void stopServer() {
		if (server != null) {
			// Zero means stop without waiting for open exchanges.
			server.http.stop(0);
		}
	}

	/** The current page of the current page set. */
	protected static ComWebView page() {
		// Reads MainActivity's static state, so it follows whichever set and page the app last
		// selected.
		ComPageVO comPageVO = MainActivity.pagerList.get(MainActivity.mIndex);
		return comPageVO.getPageList().get(comPageVO.getPageIndex());
	}

	protected static ScriptBridge bridge(WebView webView) {
		return (ScriptBridge) shadowOf(webView).getJavascriptInterface("android");
	}

	protected static String lastUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The WebView finished loading its page, as a device's WebView reports it. */
	protected static void finishLoading(WebView webView) {
		shadowOf(webView).getWebViewClient().onPageFinished(webView, lastUrl(webView));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes a bridge call as a page's script does: on a thread of its own, not the UI thread. */
	protected static void onBridgeThread(Runnable call) throws Throwable {
		// A one-element array lets the lambda hand its throwable back to the calling thread.
		Throwable[] thrown = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		thread.start();
		// join makes the call synchronous, so callers see its effects and any throwable at once.
		thread.join();
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	/** Runs the bridge's posted work, then every background task and what it posts back. */
	protected void runAll() {
		idle();
		// runAll returns how many tasks it ran. Idling after each round runs their posted results,
		// which may queue more, and the loop stops when a round runs none.
		while (tasks.runAll() > 0) {
			idle();
		}
	}

	/** A local HTTP server on a free loopback port that answers every request with one reply. */
	protected static class Server {
		final HttpServer http;
		/**
		 * Last request seen; volatile because the server thread writes these and the test thread
		 * reads them.
		 */
		public volatile String method;
		public volatile String path;
		public volatile String contentType;
		public volatile byte[] body;
		public final Map<String, byte[]> replies = new HashMap<String, byte[]>();

		public Server() throws IOException {
			// Port 0 lets the system pick a free port, which url reads back.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", this::handle);
			http.start();
		}

		public String url(String path) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}

		public Server reply(String path, byte[] content) {
			replies.put(path, content);
			return this;
		}

		public Server reply(String path, String content) {
			return reply(path, content.getBytes(StandardCharsets.UTF_8));
		}

		public String bodyText() {
			// ISO-8859-1 maps each byte to one char, so binary multipart bodies keep every byte.
			return new String(body, StandardCharsets.ISO_8859_1);
		}

		private void handle(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			body = readAll(exchange.getRequestBody());
			byte[] reply = replies.get(path);
			if (reply == null) {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
			}
			exchange.close();
		}
	}

	protected Server server() throws IOException {
		// Kept in the field so stopServer shuts it down after the test.
		server = new Server();
		return server;
	}

	protected static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int size;
		// Reads until end of stream and leaves the stream open for the caller.
		while ((size = is.read(buffer)) != -1) {
			baos.write(buffer, 0, size);
		}
		return baos.toByteArray();
	}
}
