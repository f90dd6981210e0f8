package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

// Local notifications as the engine schedules them: a broadcast that the manifest's receiver gets.
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

	private Activity mActivity;
	private ShadowNotificationManager mNotifications;
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		mActivity = Robolectric.setupActivity(CoreActivity.class);
		mNotifications = shadowOf((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
	}

	private void broadcast(int id, String message, String appName, String sound) {
		Intent intent = new Intent("com.zenvira.library.NOTIFICATION");
		intent.putExtra("notificationID", id);
		intent.putExtra("message", message);
		intent.putExtra("appName", appName);
		intent.putExtra("sound", sound);
		mActivity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void broadcastPostsNotificationAndPlaysSound() {
		broadcast(7, "Your lives are full", "CoreActivity", "sounds/beep.wav");

		Notification notification = mNotifications.getNotification(7);
		assertEquals("CoreActivity", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your lives are full", notification.extras.getString(Notification.EXTRA_TEXT));
		int icon = mActivity.getResources().getIdentifier("ic_notification", "drawable", "com.zenvira.library");
		assertEquals(icon, notification.getSmallIcon().getResId());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.zenvira.library.CoreActivity", open.getComponent().getClassName());

		assertEquals(1, mPlayers.size());
		assertTrue(mPlayers.get(0).isPlaying());
	}

	@Test
	public void incompleteBroadcastsAndMissingSound() {
		broadcast(3, null, "CoreActivity", null);
		broadcast(4, "No app name", null, null);
		assertEquals(0, mNotifications.size());

		// Id 0 posts as 1; a missing sound only logs
		broadcast(0, "Hello", "CoreActivity", "sounds/missing.wav");
		assertEquals("Hello", mNotifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
		assertNull(mNotifications.getNotification(0));
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NotificationReceiver.TAG)) {
			logged |= item.msg.startsWith("Failed to play notification sound");
		}
		assertTrue(logged);
	}
}
