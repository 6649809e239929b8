/*
 * Runs an MQTT subscriber in the background. The first start command reads broker, topic and
 * device id from shared preferences and connects on a worker thread, and every message that
 * arrives becomes a notification that opens MainActivity with the text. connectThread guards
 * against connecting twice, while mqttClient, set only after a successful subscribe, is what
 * onDestroy shuts down.
 */
package com.evratia.mplanet.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.evratia.mplanet.MainActivity;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * <pre>
 * MainActivity 가 저장한 broker 에 접속해 topic 을 구독하고, 받은 메시지를 알림(2)으로 보여주는 서비스
 * </pre>
 */
public class MQTTService extends Service implements MqttCallback {

	private static final String TAG = "MQTTService";
	private static final int NOTIFICATION_ID = 2;
	private static final String CHANNEL_ID = "push";

	private MqttClient mqttClient = null;
	private Thread connectThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start command on this instance connects. Later ones do nothing, even if
		// that attempt failed, because the field stays set.
		if (connectThread == null) {
			SharedPreferences settings = getSharedPreferences(getString(getResources().getIdentifier("app_name", "string", getPackageName())), Context.MODE_PRIVATE);
			final String broker = settings.getString("broker", "");
			final String topic = settings.getString("topic", "");
			final String clientId = settings.getString("deviceid", null);

			// 네트워크 접속은 메인 스레드 밖에서 처리
			connectThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Without a saved device id a random client id is generated, so the broker
						// sees a new client each time.
						MqttClient client = new MqttClient(broker, clientId == null ? MqttClient.generateClientId() : clientId, new MemoryPersistence());
						client.setCallback(MQTTService.this);
						MqttConnectOptions options = new MqttConnectOptions();
						// A clean session keeps no subscriptions or queued messages between
						// connections, so subscribe must follow every connect.
						options.setCleanSession(true);
						client.connect(options);
						client.subscribe(topic);
						// Set only once connected and subscribed, so onDestroy never disconnects a
						// half-made client.
						mqttClient = client;
						Log.d(TAG, "connected to " + broker + ", subscribed to " + topic);
					} catch (MqttException e) {
						Log.e(TAG, "MqttException : " + e.getMessage());
					}
				}
			});
			connectThread.start();
		}
		// Asks Android to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mqttClient != null) {
			try {
				mqttClient.disconnect();
				mqttClient.close();
			} catch (MqttException e) {
				Log.e(TAG, "MqttException : " + e.getMessage());
			}
			mqttClient = null;
		}
		super.onDestroy();
	}

	@Override
	public void connectionLost(Throwable cause) {
		Log.e(TAG, "connectionLost : " + cause);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		String appName = getString(getResources().getIdentifier("app_name", "string", getPackageName()));
		// Payload bytes are decoded with the platform default charset.
		String text = new String(message.getPayload());

		// 알림을 누르면 MainActivity(singleTop)로 메시지 전달
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(appName + ".MQTT.MSGRECVD_EVENT", text);

		// Request code 0 with UPDATE_CURRENT reuses one pending intent, so its extra always holds
		// the newest message.
		int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_IMMUTABLE exists from API 23, and newer Android versions require a mutability
			// flag.
			pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels are required from API 26; creating one that already exists is harmless, so
			// it is done for every message.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(appName)
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		// The fixed id makes each message replace the previous notification instead of stacking.
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
