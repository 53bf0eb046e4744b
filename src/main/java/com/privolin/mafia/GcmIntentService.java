/*
 * Handles push messages delivered through Google Cloud Messaging on a worker thread. Send-error
 * and deleted messages are only logged. A normal message carries a JSON string in its message
 * extra. When the JSON type is notification, the message is shown as a system notification that
 * opens MainActivity. After handling, the wake lock held by the broadcast receiver is released.
 */
package com.privolin.mafia;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you
		// received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; unrecognized types are
			 * ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.d("Mafia",
						"Error message received: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.d("Mafia",
						"Deleted message received: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// Post notification of received message.
				try {
					// A missing or malformed message extra, or a missing type or message key,
					// throws; the exception is caught and logged, so no notification is shown.
					JSONObject json = new JSONObject(
							extras.getString("message"));

					if (json.getString("type").equals("notification")) {
						mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
						Intent nIntent = new Intent(this, MainActivity.class);
						PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nIntent, 0);
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(this)
										.setSmallIcon(R.drawable.ic_launcher_round)
										.setVibrate(null)
										.setContentTitle(json.has("title") ? json.getString("title") : getString(R.string.app_name))
										.setContentText(json.getString("message"));
						mBuilder.setContentIntent(contentIntent);
						Notification notification = mBuilder.build();
						notification.defaults |= Notification.DEFAULT_SOUND;
						notification.defaults |= Notification.DEFAULT_VIBRATE;
						// The fixed id 2 makes each new notification from this service replace the
						// previous one.
						mNotificationManager.notify(2, notification);
					}

				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("Mafia", "Message received: " + extras.toString());
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

}
