package com.zenvira.library;

import android.media.AudioManager;

// Hands the wrapped RemoteControlClient to the AudioManager.
public class RemoteControlHelper {

	public static final String TAG = "RemoteControlHelper";

	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		Log.d(TAG, "Registering remote control client");
		audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
	}

	public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		Log.d(TAG, "Unregistering remote control client");
		audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
	}
}
