/*
 * Plays, pauses, seeks and lists sound files keyed by filename, each with its own MediaPlayer held
 * in a map. A name without a slash is read from the app's sounds asset folder, a name with a colon
 * is handed to MediaPlayer as a URI with optional custom headers, and any other path is opened as
 * a local file. Position is tracked by wall-clock timing, not queried from the player, and a
 * finished player is released only when a later status, seek or play call runs checkup. Public
 * methods synchronize on the mixer, while the actual start or pause runs on the UI thread.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SoundMixer {

	private static String TAG = "SoundMixer";
	/**
	 * Static, so every mixer shares them; an empty agent means no custom headers are sent, and new
	 * values only affect players set up afterwards.
	 */
	private static String AGENT = "";
	private static String REFERER = "";

	// File extensions listed by getSounds
	private static String[] SUPPORTED_FORMATS = { ".mp3", ".wav", ".3gp", ".flac", ".ogg", ".mp4", ".m4a", ".aac" };

	private Activity mContext;
	/**
	 * Keyed by the filename string exactly as passed in, so two spellings of one path get separate
	 * players.
	 */
	private Map<String, SoundPlayer> soundPlayers = new HashMap<String, SoundPlayer>();

	/**
	 * Ends with a separator, so listing results are built by appending bare file names to it.
	 */
	public String soundDir;

	public SoundMixer(Activity context) {
		mContext = context;

		// external storage
		soundDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "SoundEffects" + File.separatorChar;
	}

	/**
	 * Per-file state: status is 1 once started, 2 when paused by playSound, 3 after a setup or
	 * playback failure, and 0 when unused or cleaned up; duration and times are in milliseconds.
	 */
	private class SoundPlayer {
		String filename;
		int status = 0;
		MediaPlayer mp = null;

		long duration = 0;
		/**
		 * startTime is nonzero only while running and totalTime sums earlier running spans:
		 * starting at 1000, pausing at 3500 and restarting at 5000 gives elapsed 2500 + (6000 -
		 * 5000) = 3500 at time 6000.
		 */
		long startTime = 0;
		long totalTime = 0;

		boolean complete = false;

		synchronized void reset() {
			startTime = 0;
			totalTime = 0;
		}

		synchronized void start() {
			// Calling start while already running keeps the original start time, so repeated
			// starts lose no time.
			if (startTime <= 0) {
				startTime = System.currentTimeMillis();
			}
		}

		synchronized long elapsed() {
			if (startTime == 0) {
				return totalTime;
			}

			return totalTime + (System.currentTimeMillis() - startTime);
		}

		synchronized void pause() {
			if (startTime != 0) {
				totalTime += (System.currentTimeMillis() - startTime);
				startTime = 0;
			}
		}

		synchronized void checkup() {
			// Check for playing sounds that have finished
			if (complete && mp != null && elapsed() >= duration) {
				Log.d(TAG, "SoundPlayer::cleanup " + filename);
				mp.release();
				mp = null;
				status = 0;

				reset();

				complete = false;
			}
		}
	}

	public synchronized int getSoundStatus(String filename) {
		SoundPlayer sp = soundPlayers.get(filename);
		if (sp == null) {
			return 0;
		}

		sp.checkup();

		return sp.status;
	}

	public synchronized float getSoundDuration(String filename) {
		SoundPlayer sp = soundPlayers.get(filename);
		if (sp == null) {
			return 0.0f;
		}

		// Duration is filled in by setupSound, so this is 0 until a sound is set up; the result is
		// in seconds.
		return sp.duration / 1000.0f;
	}

	public synchronized float getSoundPos(String filename) {
		SoundPlayer sp = soundPlayers.get(filename);
		if (sp == null || sp.mp == null) {
			return 0.0f;
		}

		// The tracked time is clamped to 0..duration and returned in seconds, e.g. 2500 ms of a
		// 2000 ms sound reports 2.0.
		float result = sp.elapsed();

		if (result < 0) {
			result = 0;
		}

		if (result > sp.duration) {
			result = sp.duration;
		}

		return result / 1000.0f;
	}

	public synchronized void setSoundPos(String filename, float time) {
		SoundPlayer sp = soundPlayers.get(filename);
		if (sp == null) {
			return;
		}

		sp.checkup();
		if (sp.mp == null) {
			return;
		}

		sp.reset();

		// Seconds become milliseconds, 1.5 giving 1500, stored as the already-played total so
		// elapsed continues from the new spot; the clock restarts only if the player is currently
		// playing.
		int pos = (int) (time * 1000.0f);
		sp.totalTime = pos;
		sp.mp.seekTo(pos);

		if (sp.mp.isPlaying()) {
			sp.start();
		}
	}

	public synchronized void stopSound(String filename) {
		SoundPlayer sp = soundPlayers.get(filename);
		if (sp == null) {
			return;
		}

		if (sp.mp == null) {
			return;
		}

		try {
			Log.d(TAG, "Java::stopSound " + sp.filename);
			sp.mp.stop();
			sp.mp.release();
			sp.mp = null;
		} catch (Exception ex) {
			Log.e(TAG, "SoundMixer::stopSound, failed to stop sound.");
			sp.mp.release();
		}

		// The entry is removed even when stopping failed, so the next play of this name starts
		// with a fresh SoundPlayer.
		soundPlayers.remove(filename);
	}

	public synchronized void stopSounds() {
		Log.d(TAG, "Java::stopSounds");
		Iterator<SoundPlayer> it = soundPlayers.values().iterator();
		while (it.hasNext()) {
			SoundPlayer sp = it.next();
			if (sp.mp != null) {
				try {
					Log.d(TAG, "Java::stopSound " + sp.filename);
					sp.mp.stop();
					sp.mp.release();
				} catch (Exception ex) {
					sp.mp.release();
				}
				sp.mp = null;
			}
		}

		soundPlayers.clear();
	}

	public synchronized boolean areSoundsPlaying() {
		Log.d(TAG, "Java::areSoundsPlaying");
		Iterator<SoundPlayer> it = soundPlayers.values().iterator();
		while (it.hasNext()) {
			SoundPlayer sp = it.next();
			if (sp.mp != null) {
				if (sp.mp.isPlaying()) {
					return true;
				}
			}
		}

		return false;
	}

	public synchronized void pauseSounds() {
		Log.d(TAG, "Java::pauseSounds");
		Iterator<SoundPlayer> it = soundPlayers.values().iterator();
		while (it.hasNext()) {
			SoundPlayer sp = it.next();
			if (sp.mp != null) {
				// Exceptions are ignored so one failing player does not stop the rest; status and
				// timing fields are not touched here.
				try {
					if (sp.mp.isPlaying()) {
						Log.d(TAG, "Java::pauseSound " + sp.filename);
						sp.mp.pause();
					}
				} catch (Exception ex) {

				}
			}
		}
	}

	public synchronized void resumeSounds() {
		Log.d(TAG, "Java::resumeSounds");
		Iterator<SoundPlayer> it = soundPlayers.values().iterator();
		while (it.hasNext()) {
			SoundPlayer sp = it.next();
			if (sp.mp != null) {
				try {
					if (!sp.mp.isPlaying()) {
						Log.d(TAG, "Java::resume " + sp.filename);
						sp.mp.start();
					}
				} catch (Exception ex) {

				}
			}
		}
	}

	/**
	 * Returns matching files as one comma-separated string of full paths, soundDir followed by the
	 * file name, or an empty string when the directory is missing or holds no matching files.
	 */
	public synchronized String getSounds() {
		// Make sure the soundEffects directory exists
		File f = new File(soundDir);
		// The mkdirs result is ignored; a failed creation is caught by the isDirectory check
		// below.
		f.mkdirs();

		// Return files from external directory
		Log.d(TAG, "Java::getSounds external directory: " + soundDir);

		File dir = new File(soundDir);
		if (!dir.isDirectory())
			return "";

		String[] files = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// Only add files that end with any of the supported extensions
				for (int i = 0; i < SUPPORTED_FORMATS.length; i++) {
					// Matching is case-sensitive, so a file ending in .MP3 is not listed.
					if (filename.endsWith(SUPPORTED_FORMATS[i])) {
						return true;
					}
				}
				return false;
			}
		});

		StringBuilder soundList = new StringBuilder();

		if (files != null) {

			for (int i = 0; i < files.length; i++) {
				Log.d(TAG, "Java::getSounds found: " + files[i]);
				if (soundList.length() > 0) {
					soundList.append(",");
				}

				soundList.append(soundDir);
				soundList.append(files[i]);
			}
		}

		return soundList.toString();
	}

	/**
	 * Reuses an existing entry and player, so a second call prepares nothing; on failure the entry
	 * stays in the map with status 3 and no player.
	 */
	public synchronized void setupSound(final String filename) {
		// search sound players
		SoundPlayer sp = soundPlayers.get(filename);
		if (sp == null) {
			Log.d(TAG, "Java::setupSound " + filename + " with new sound player");
			// create new sound entry
			sp = new SoundPlayer();
			sp.filename = filename;
			soundPlayers.put(filename, sp);
		}

		if (sp.mp == null) {
			Log.d(TAG, "Java::setupSound " + filename + " with new media player");

			try {
				sp.mp = new MediaPlayer();

				// Get file descriptor from assets
				if (!filename.contains("/")) {
					// Names without a slash are asset names inside the sounds folder, e.g.
					// click.wav opens sounds/click.wav.
					AssetFileDescriptor afd = mContext.getAssets().openFd("sounds/" + filename);
					sp.mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				} else {

					if (filename.contains(":")) {

						if (AGENT.length() == 0) {
							Log.d(TAG, "Java::setupSound setDataSource with no custom user agent");
							sp.mp.setDataSource(filename);
						} else {
							Log.d(TAG, "Java::setupSound setDataSource with agent: " + AGENT);
							Map<String, String> headers = new HashMap<String, String>();

							headers.put("User-Agent", AGENT);

							// The agent string goes in both the User-Agent and X-App headers;
							// Referer is added only when set.
							headers.put("X-App", AGENT);

							if (REFERER.length() > 0) {
								headers.put("Referer", REFERER);
							}

							sp.mp.setDataSource(mContext, Uri.parse(filename), headers);
						}
					} else {
						// The stream is closed once the player has its descriptor; prepare runs
						// after that.
						try (FileInputStream fs = new FileInputStream(filename)) {
							sp.mp.setDataSource(fs.getFD());
						}
					}
				}

				sp.mp.setLooping(false);
				// prepare is synchronous, so a remote source blocks the calling thread until it is
				// ready or fails.
				sp.mp.prepare();

				sp.duration = sp.mp.getDuration();
				sp.reset();
			} catch (Exception ex) {
				Log.e(TAG, "Java::Exception during setup of sound " + ex.getMessage());

				if (sp.mp != null) {
					sp.mp.release();
					sp.mp = null;
				}

				sp.status = 3;
			}
		}
	}

	/**
	 * Toggles playback: a playing sound is paused and anything else is started, being set up first
	 * if it has no player. The real start or pause runs later on the UI thread, so status and
	 * timing change after this method returns.
	 */
	public synchronized void playSound(final String filename) {
		Log.d(TAG, "Java::playSound " + filename);

		SoundPlayer soundPlayer = soundPlayers.get(filename);
		if (soundPlayer != null) {
			soundPlayer.checkup();
		}

		if (soundPlayer == null || soundPlayer.mp == null) {
			setupSound(filename);
			soundPlayer = soundPlayers.get(filename);
		}

		if (soundPlayer == null || soundPlayer.mp == null) {
			Log.e(TAG, "Java::playSound failed to setup sound player");
			return;
		}

		// Set here so status polls see 1 before the posted runnable runs; an entry with status 3
		// keeps it until the runnable updates it.
		if (soundPlayer.status == 0) {
			soundPlayer.status = 1;
		}

		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Looked up again by name because the map can change between posting and running.
				SoundPlayer sp = soundPlayers.get(filename);

				try {

					sp.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Log.d(TAG, "Java::playSound finished: " + filename);
							SoundPlayer sp = soundPlayers.get(filename);
							if (sp != null) {
								// Only flags completion; checkup releases the player later once
								// tracked time confirms the end.
								sp.complete = true;
							}
						}
					});

					if (sp.mp.isPlaying()) {
						Log.d(TAG, "Java::playSound pause sound: " + filename);
						sp.mp.pause();
						sp.status = 2;
						sp.pause();
					} else {
						Log.d(TAG, "Java::playSound start sound: " + filename);
						sp.mp.start();
						sp.status = 1;
						sp.start();
					}

					Log.d(TAG, "Java::playsound media state: " + sp.mp.isPlaying() + " player state: " + sp.status);

				} catch (Exception ex) {
					Log.e(TAG, "Java::Exception playing sound " + ex.getMessage());

					Toast.makeText(mContext, "Error playing sound", Toast.LENGTH_LONG).show();

					if (sp != null) {
						if (sp.mp != null) {
							sp.mp.release();
							sp.mp = null;
						}
						sp.status = 3;
					}
				}
			}
		});
	}

	public synchronized static void setUserAgent(String agent) {
		Log.d(TAG, "Java::setUserAgent " + agent);
		AGENT = agent;
	}

	public synchronized static void setReferer(String referer) {
		Log.d(TAG, "Java::setReferer " + referer);
		REFERER = referer;
	}
}
