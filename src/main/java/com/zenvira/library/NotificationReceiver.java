/*
 * Builds and posts a system notification when a broadcast with this app's package name plus
 * ".NOTIFICATION" as its action arrives, using the message, app name, id and optional sound from
 * the intent's extras. The app name is the title and also picks the activity opened on tap, and
 * the notification cancels itself when tapped. After posting, an optional sound from the app's
 * assets is played once by a short-lived MediaPlayer.
 */
package com.zenvira.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {

	public static final String TAG = "NotificationReceiver";

	public NotificationReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// The action comparison ignores case; any other action, or none, is ignored.
		if (action != null && action.equalsIgnoreCase(context.getPackageName() + ".NOTIFICATION")) {

			Log.d(TAG, "Received intent for NOTIFICATION");

			NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mgr == null) {
				Log.e(TAG, "Failed to find notification manager");
				return;
			}

			// A missing id defaults to 1 and 0 is mapped to 1; posting again with the same id
			// replaces the earlier notification.
			int id = intent.getIntExtra("notificationID", 1);
			if (id == 0) {
				id = 1;
			}

			String message = intent.getStringExtra("message");
			String sound = intent.getStringExtra("sound");
			String appName = intent.getStringExtra("appName");

			// Message and app name are both required; sound is optional.
			if (message == null) {
				Log.e(TAG, "Failed to find message for notification");
				return;
			}

			if (appName == null) {
				Log.e(TAG, "Failed to find app name for notification");
				return;
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentTitle(appName);
			builder.setContentText(message);
			builder.setAutoCancel(true);

			Resources res = context.getResources();
			String pkgName = context.getPackageName();

			// Prefers a drawable named ic_notification and falls back to one named icon;
			// getIdentifier returns 0 when a name is absent, and if both are absent no small icon
			// is set.
			int iconID = res.getIdentifier("ic_notification", "drawable", pkgName);

			if (0 == iconID) {
				iconID = res.getIdentifier("icon", "drawable", pkgName);
			}

			if (0 != iconID) {
				builder.setSmallIcon(iconID);
			}

			Intent newIntent = new Intent();

			// The app name doubles as the activity's simple class name: with package
			// com.example.game and app name MyGame, a tap opens com.example.game.MyGame.
			String className = pkgName + "." + appName;

			newIntent.setClassName(pkgName, className);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent, updated to the latest intent.
			PendingIntent streamNotificationIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setContentIntent(streamNotificationIntent);

			Notification notification = builder.build();

			mgr.notify(id, notification);

			//
			// Play a sound if set.
			//
			if (sound != null) {
				if (sound.length() > 0) {
					AssetFileDescriptor afd = null;
					MediaPlayer mp = null;
					try {

						// The sound path is relative to the assets root. The notification is
						// already posted, so a sound failure is only logged, and its player and
						// descriptor released.
						afd = context.getAssets().openFd(sound);
						mp = new MediaPlayer();
						mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

						mp.setLooping(false);
						mp.prepare();

						// The listener frees the player once playback ends, so nothing here needs
						// to keep a reference after start.
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});

						mp.start();

						afd.close();

					} catch (Exception ex) {
						Log.e(TAG, "Failed to play notification sound: " + ex.getMessage());
						if (mp != null) {
							mp.release();
						}
						try {
							if (afd != null) afd.close();
						} catch (java.io.IOException ignored) {
						}
					}
				}
			}
		}
	}
}
