package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

// The test plays the engine, calling CoreActivity's soundMixer; Robolectric's MediaPlayer plays
// the device, with the media info that the test gives it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundMixerTest.HeaderMediaPlayer.class)
public class SoundMixerTest {

	// The device's player, which also notes the headers that a URL is opened with
	@Implements(MediaPlayer.class)
	public static class HeaderMediaPlayer extends ShadowMediaPlayer {
		static Map<String, String> sHeaders;

		@Implementation
		protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
			sHeaders = headers;
			super.setDataSource(context, uri, headers);
		}
	}

	private SoundMixer mMixer;
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		mMixer = Robolectric.setupActivity(CoreActivity.class).soundMixer;
		new File(mMixer.soundDir).mkdirs();
	}

	private String soundFile(String name) throws IOException {
		File file = new File(mMixer.soundDir + name);
		file.createNewFile();
		return file.getPath();
	}

	@Test
	public void playTogglesAssetsFilesAndUrls() throws Exception {
		SoundMixer.setUserAgent("ZenviraGame/1.0");
		SoundMixer.setReferer("https://zenvira.example/game");
		String url = "https://zenvira.example/sfx/laser.mp3";
		String[] sounds = { "beep.wav", soundFile("jump.wav"), url };

		for (String sound : sounds) {
			mMixer.playSound(sound);
			assertEquals(sound, 1, mMixer.getSoundStatus(sound));
			assertEquals(1.0f, mMixer.getSoundDuration(sound), 0.0001f);
		}
		assertTrue(mMixer.areSoundsPlaying());
		assertEquals("ZenviraGame/1.0", HeaderMediaPlayer.sHeaders.get("User-Agent"));
		assertEquals("ZenviraGame/1.0", HeaderMediaPlayer.sHeaders.get("X-App"));
		assertEquals("https://zenvira.example/game", HeaderMediaPlayer.sHeaders.get("Referer"));
		SoundMixer.setUserAgent("");
		SoundMixer.setReferer("");
		HeaderMediaPlayer.sHeaders = null;
		mMixer.playSound(url + "?plain");
		assertEquals(1, mMixer.getSoundStatus(url + "?plain"));
		assertEquals(null, HeaderMediaPlayer.sHeaders);

		mMixer.playSound("beep.wav");
		assertEquals(2, mMixer.getSoundStatus("beep.wav"));
		mMixer.playSound("beep.wav");
		assertEquals(1, mMixer.getSoundStatus("beep.wav"));
	}

	@Test
	public void positionFollowsTheClockUntilTheSoundEnds() throws Exception {
		mMixer.playSound("beep.wav");
		Thread.sleep(100);
		float pos = mMixer.getSoundPos("beep.wav");
		assertTrue(String.valueOf(pos), pos >= 0.1f && pos < 1.0f);

		mMixer.setSoundPos("beep.wav", 0.9f);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(900, mPlayers.get(0).getCurrentPosition());
		assertTrue(mMixer.getSoundPos("beep.wav") >= 0.9f);

		Thread.sleep(150);
		assertEquals(1.0f, mMixer.getSoundPos("beep.wav"), 0.0001f);
		assertEquals(1, mMixer.getSoundStatus("beep.wav"));
		// The player reports completion, and the sound is done
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, mMixer.getSoundStatus("beep.wav"));
	}

	@Test
	public void stopPauseAndResume() throws Exception {
		String jump = soundFile("jump.wav");
		mMixer.playSound("beep.wav");
		mMixer.playSound(jump);

		mMixer.pauseSounds();
		assertFalse(mPlayers.get(0).isPlaying() || mPlayers.get(1).isPlaying());
		mMixer.resumeSounds();
		assertTrue(mPlayers.get(0).isPlaying() && mPlayers.get(1).isPlaying());

		mMixer.stopSound("beep.wav");
		assertEquals(0, mMixer.getSoundStatus("beep.wav"));
		assertEquals(1, mMixer.getSoundStatus(jump));
		mMixer.stopSounds();
		assertEquals(0, mMixer.getSoundStatus(jump));
		assertFalse(mMixer.areSoundsPlaying());
	}

	@Test
	public void soundsThatCannotBeOpenedFail() {
		mMixer.playSound("missing.wav");
		mMixer.playSound(mMixer.soundDir + "missing.wav");

		assertEquals(3, mMixer.getSoundStatus("missing.wav"));
		assertEquals(3, mMixer.getSoundStatus(mMixer.soundDir + "missing.wav"));
		assertFalse(mMixer.areSoundsPlaying());
	}

	@Test
	public void getSoundsListsSupportedFiles() throws Exception {
		assertEquals("", mMixer.getSounds());

		String[] files = { soundFile("a.mp3"), soundFile("b.ogg") };
		soundFile("notes.txt");
		soundFile("loud.MP3");

		assertEquals(new HashSet<String>(Arrays.asList(files)), new HashSet<String>(Arrays.asList(mMixer.getSounds().split(","))));
	}
}
