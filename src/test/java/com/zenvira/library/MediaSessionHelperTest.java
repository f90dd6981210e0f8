package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSessionLegacyHelper;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

// Media controls through CoreActivity's helper; the test plays the engine's MediaSessionListener.
@RunWith(RobolectricTestRunner.class)
public class MediaSessionHelperTest {

	private static final String PKG = "com.zenvira.library";

	private CoreActivity mActivity;
	private MediaSessionHelper mHelper;
	private ComponentName mButtons = new ComponentName(PKG, "com.zenvira.engine.MediaButtonReceiver");
	private final List<String> mCalls = new ArrayList<String>();

	@Before
	public void setUp() {
		mActivity = Robolectric.setupActivity(CoreActivity.class);
		mHelper = mActivity.mediaSession;
		mHelper.setMediaSessionListener(new MediaSessionHelper.MediaSessionListener() {
			public void onSessionPlay() { mCalls.add("play"); }
			public void onSessionStop() { mCalls.add("stop"); }
			public void onSessionTogglePlay() { mCalls.add("toggle"); }
			public void onSessionNext() { mCalls.add("next"); }
			public void onSessionPrevious() { mCalls.add("previous"); }
			public void onSessionSeekForward() { mCalls.add("forward"); }
			public void onSessionSeekBackward() { mCalls.add("backward"); }
			public void onSessionPause() { mCalls.add("pause"); }
		});
	}

	private int drawable(String name) {
		return mActivity.getResources().getIdentifier(name, "drawable", PKG);
	}

	@Test
	public void remoteControlsReachTheAudioManagersClient() {
		mHelper.registerRemoteControls(mButtons);

		// The AudioManager hands both to its legacy session helper
		Map<PendingIntent, Object> sessions = ReflectionHelpers.getField(MediaSessionLegacyHelper.getHelper(mActivity), "mSessions");
		boolean buttons = false;
		for (Map.Entry<PendingIntent, Object> entry : sessions.entrySet()) {
			buttons |= ReflectionHelpers.getField(entry.getValue(), "mMediaButtonListener") != null
					&& mButtons.equals(shadowOf(entry.getKey()).getSavedIntent().getComponent());
		}
		assertTrue(buttons);
		RemoteControlClientCompat compat = ReflectionHelpers.getField(mHelper, "mRemoteControlClient");
		RemoteControlClient client = compat.getActualRemoteControlClient();
		assertNotNull(client.getMediaSession());

		mHelper.setPlaybackState(MediaSessionHelper.PLAYBACK_STATE_PLAYING);
		assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
		mHelper.setPlaybackState(MediaSessionHelper.PLAYBACK_STATE_STOPPED);
		assertEquals(RemoteControlClient.PLAYSTATE_PAUSED, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
		mHelper.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
		assertEquals(RemoteControlClient.FLAG_KEY_MEDIA_NEXT, (int) ReflectionHelpers.getField(client, "mTransportControlFlags"));

		mHelper.setMediaInfo("Level 1", "Soundtrack", "assets/art/cover.png", "art/cover.png");
		Bundle metadata = ReflectionHelpers.getField(client, "mMetadata");
		assertEquals("Level 1", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
		assertEquals("Soundtrack", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST)));
		assertNotNull(ReflectionHelpers.getField(client, "mOriginalArtwork"));

		mHelper.unregisterRemoteControls();
		assertNull(client.getMediaSession());
		assertTrue(sessions.isEmpty());
	}

	@Test
	public void mediaNotificationShowsInfoAndButtons() {
		mHelper.setMediaInfo("Level 1", "", "art/cover.png", "art/cover.png");
		assertNull(mHelper.buildMediaNotification(null));

		mHelper.setPlaybackState(MediaSessionHelper.PLAYBACK_STATE_PLAYING);
		mHelper.setMediaInfo("Level 1", "Soundtrack", "art/cover.png", "assets/art/cover.png");
		Notification playing = mHelper.buildMediaNotification(null);

		assertEquals("android.app.Notification$MediaStyle", playing.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Level 1", playing.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Soundtrack", playing.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(playing.getLargeIcon());
		assertEquals(3, playing.actions.length);
		assertEquals(Arrays.asList("Prev", "Pause", "Next"), Arrays.asList(playing.actions[0].title.toString(),
				playing.actions[1].title.toString(), playing.actions[2].title.toString()));
		assertEquals(drawable("ic_action_rewind"), playing.actions[0].getIcon().getResId());
		assertEquals(drawable("ic_action_pause"), playing.actions[1].getIcon().getResId());
		assertEquals(drawable("ic_action_ff"), playing.actions[2].getIcon().getResId());
		assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(PKG + ".CoreActivity", shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

		mHelper.setPlaybackState(MediaSessionHelper.PLAYBACK_STATE_STOPPED);
		Notification stopped = mHelper.buildMediaNotification("GameActivity");
		assertEquals("Play", stopped.actions[1].title.toString());
		assertEquals(drawable("ic_action_play"), stopped.actions[1].getIcon().getResId());
		assertEquals(0, stopped.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(PKG + ".GameActivity", shadowOf(stopped.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private void send(String... actions) {
		for (String action : actions) {
			mActivity.sendBroadcast(new Intent(action));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buttonBroadcastsReachTheListenerWhileRegistered() {
		String[] actions = { PKG + ".ACTION_PLAYPAUSE", PKG + ".ACTION_NEXT", PKG + ".ACTION_PREV",
				"android.media.AUDIO_BECOMING_NOISY", "android.intent.action.DOCK_EVENT" };
		mHelper.registerRemoteControls(mButtons);
		send(actions);
		assertEquals(Arrays.asList("toggle", "next", "previous", "pause", "pause"), mCalls);

		mHelper.unregisterRemoteControls();
		send(actions);
		assertEquals(5, mCalls.size());
	}
}
