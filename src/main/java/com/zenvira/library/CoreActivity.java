package com.zenvira.library;

import android.app.Activity;
import android.os.Bundle;

// The engine's main activity, and the start of this library.
public class CoreActivity extends Activity {

	public static final String TAG = "CoreActivity";

	// Set by the native engine, which receives the custom events
	public interface CustomEventListener {
		void onCustomEvent(String event);
	}

	private static CustomEventListener mCustomEventListener;

	public Downloader downloader;
	public SoundMixer soundMixer;
	public MediaSessionHelper mediaSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		downloader = new Downloader(this);
		soundMixer = new SoundMixer(this);
		mediaSession = new MediaSessionHelper(this);
		ShareHelper.sharedHelper().setActivity(this);
	}

	public static void setCustomEventListener(CustomEventListener listener) {
		mCustomEventListener = listener;
	}

	public static void dispatchCustomEvent(String event) {
		Log.d(TAG, "Dispatching custom event: " + event);
		if (mCustomEventListener != null) {
			mCustomEventListener.onCustomEvent(event);
		}
	}
}
