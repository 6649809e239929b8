/*
 * Checks the push path from the MQTT broker to the web page. The service started by MainActivity
 * is built and started, and the test waits for its "connected" log. A separate client then
 * publishes to the device topic. The test follows the message through the notification the service
 * posts, the intent that notification holds, and the script call the page receives. That intent is
 * delivered both to the running activity and to a freshly launched one.
 */
package com.evratia.mplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evratia.mplanet.service.MQTTService;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Needs the MQTT broker on localhost:1883 (mosquitto, started by .ci/run). */
public class PushTest extends AppTestBase {

	/**
	 * Polls up to 100 times at 100 ms, so about ten seconds, and then asserts the condition once
	 * more. A timeout therefore fails the test instead of passing silently.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void aMessageOnTheDeviceTopicReachesThePage() throws Exception {
		// Uses the intent MainActivity itself started, so the service sees the same extras it
		// would in the app.
		ServiceController<MQTTService> service = Robolectric.buildService(MQTTService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		// Waiting matters because a non-retained MQTT message published before the service
		// subscribes is never delivered to it.
		await(() -> ShadowLog.getLogsForTag("MQTTService").stream().anyMatch(item -> item.msg.startsWith("connected")));

		// A random client id keeps this publisher from sharing an id with the service's own
		// connection.
		MqttClient publisher = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
		publisher.connect();
		publisher.publish("com.mellelix.android/" + DEVICE_ID, "{\"msg\":\"hi\"}".getBytes(StandardCharsets.UTF_8), 1, false);
		publisher.disconnect();
		publisher.close();

		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service posts on another thread, so the notification under id 2 is polled for.
		await(() -> shadowOf(nm).getNotification(2) != null);
		Notification notification = shadowOf(nm).getNotification(2);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("{\"msg\":\"hi\"}", open.getStringExtra("mPlanet.MQTT.MSGRECVD_EVENT"));

		controller.newIntent(new Intent(open));
		assertEquals("javascript:$.openPushNoti({\"msg\":\"hi\"});", lastUrl(page()));

		// Regaining focus must cancel the push notification.
		controller.get().onWindowFocusChanged(true);
		assertNull(shadowOf(nm).getNotification(2));

		// A second, cold-started activity must replay the same push once its page finishes
		// loading.
		Robolectric.buildActivity(MainActivity.class, new Intent(open)).setup();
		finishLoading(page());
		assertEquals("javascript:$.openPushNoti({\"msg\":\"hi\"});", lastUrl(page()));
		service.destroy();
	}
}
