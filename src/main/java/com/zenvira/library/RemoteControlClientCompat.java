package com.zenvira.library;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

// Wraps android.media.RemoteControlClient for MediaSessionHelper's remote control path.
public class RemoteControlClientCompat {

	private RemoteControlClient mActualRemoteControlClient;

	public class MetadataEditorCompat {

		private RemoteControlClient.MetadataEditor mActualMetadataEditor;

		private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
			mActualMetadataEditor = actualMetadataEditor;
		}

		public void putString(int key, String value) {
			mActualMetadataEditor.putString(key, value);
		}

		public void putBitmap(int key, Bitmap bitmap) {
			mActualMetadataEditor.putBitmap(key, bitmap);
		}

		public void apply() {
			mActualMetadataEditor.apply();
		}
	}

	public RemoteControlClientCompat(PendingIntent pendingIntent) {
		mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
	}

	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
	}

	public void setPlaybackState(int state) {
		mActualRemoteControlClient.setPlaybackState(state);
	}

	public void setTransportControlFlags(int transportControlFlags) {
		mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
	}

	public final RemoteControlClient getActualRemoteControlClient() {
		return mActualRemoteControlClient;
	}
}
