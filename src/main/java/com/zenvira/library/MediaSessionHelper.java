/*
 * Connects an app's playback to the system media controls and builds its media notification.
 * useMediaSession picks one backend, a MediaSessionCompat or a RemoteControlClientCompat, and the
 * public setters send playback state, transport flags and title, album and artwork to that
 * backend. registerRemoteControls must run first, because each backend setter does nothing while
 * its session or client is null. Session callbacks and the broadcast receiver both pass user
 * commands to one optional MediaSessionListener. setPlaybackState and setMediaInfo also store
 * values that buildMediaNotification reads later.
 */
package com.zenvira.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.InputStream;

// This class provides more simplified access to MediaSession for activities
public class MediaSessionHelper
{
    /**
     * Action suffixes. Every use puts the package name and a dot in front, so for package
     * com.example.app the play/pause action is com.example.app.ACTION_PLAYPAUSE.
     */
    public static final String MEDIA_ACTION_PLAYPAUSE = "ACTION_PLAYPAUSE";
    public static final String MEDIA_ACTION_NEXT = "ACTION_NEXT";
    public static final String MEDIA_ACTION_PREV = "ACTION_PREV";

    // Playback State
    public static final int PLAYBACK_STATE_STOPPED = 0;
    /**
     * Only these two values are defined. The remote-control path treats any value other than
     * STOPPED as playing, while the session path maps unknown values to STATE_NONE.
     */
    public static final int PLAYBACK_STATE_PLAYING = 1;

    // Debug
    public static final String TAG = "MediaSessionHelper";

    // Switch for the MediaSession path on API 21+; when off the remote control client is used
    private static boolean MEDIA_SESSION_ENABLED = false;

    // Listener
    public interface MediaSessionListener
    {
        void onSessionPlay();
        /**
         * Both the session's onPause and onStop callbacks call this method.
         */
        void onSessionStop();
        void onSessionTogglePlay();
        void onSessionNext();
        void onSessionPrevious();
        void onSessionSeekForward();
        void onSessionSeekBackward();
        /**
         * Called only by the broadcast receiver, for dock events and audio-becoming-noisy
         * broadcasts.
         */
        void onSessionPause();
    }

    // Members
    private String mSessionTag = "";
    /**
     * Stored for buildMediaNotification, which makes the notification ongoing and shows the pause
     * icon only when this is PLAYING.
     */
    private int mPlaybackState = PLAYBACK_STATE_STOPPED;
    /**
     * Title and album stored by setMediaInfo; buildMediaNotification returns null while either one
     * is null or empty.
     */
    private String mContentTitle = "";
    private String mContentText = "";
    /**
     * Asset paths. The album art goes to the session or remote client, and the large art is used
     * only as the notification's large icon.
     */
    private String mAlbumArt = "";
    private String mLargeArt = "";

    // L implementation
    private MediaSessionCompat mMediaSession;
    /**
     * Created from the session token when the session is registered; setSessionMediaInfo skips
     * metadata updates while this is null.
     */
    private MediaControllerCompat mMediaController;

    // < L implementation
    private RemoteControlClientCompat mRemoteControlClient;
    /**
     * The component passed to registerRemoteControls, kept so unregisterRemoteControlsCompat can
     * remove it from AudioManager.
     */
    private ComponentName mRemoteReceiver;
    /**
     * Non-null exactly while the broadcast receiver is registered. This stops it being registered
     * twice or unregistered when it was never registered.
     */
    private MediaNotificationReceiver mNotificationReceiver;

    // The Application Context
    private Context mContext;

    private MediaSessionListener mListener;

    // Constructor
    public MediaSessionHelper(Context ctx)
    {
        // The application context avoids holding an activity, and it makes registerReceiver and
        // unregisterReceiver run on the same context.
        mContext = ctx.getApplicationContext();
    }

    // Adds a listener
    public void setMediaSessionListener(MediaSessionListener listener)
    {
        // Holds one listener, so a new one replaces the old one. Null turns forwarding off,
        // because every caller checks for null.
        mListener = listener;
    }

    // Use Media Session
    private boolean useMediaSession() {
        // Returns false on every device while MEDIA_SESSION_ENABLED is false, so every public
        // method then takes the remote-control path.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && MEDIA_SESSION_ENABLED;
    }

    public void setPlaybackState(int playbackState)
    {
        // Stored even when no backend is registered, so a later notification build still uses it.
        mPlaybackState = playbackState;
        if (useMediaSession()) {
            setSessionPlaybackState(playbackState);
        } else {
            setPlaybackStateCompat(playbackState);
        }
    }

    public void setTransportControlFlags(int flags)
    {
        if (useMediaSession()) {
            setSessionTransportControlFlags(flags);
        } else {
            setTransportControlFlagsCompat(flags);
        }
    }

    public void registerRemoteControls(ComponentName component)
    {
        if (useMediaSession()) {
            registerMediaSession();
        } else {
            registerRemoteControlsCompat(component);
        }

        // Register Notification Receiver
        if (mNotificationReceiver == null) {
            mNotificationReceiver = new MediaNotificationReceiver();
            final String pkgName = mContext.getPackageName();
            IntentFilter filter = new IntentFilter();
            // The action strings carry the package prefix so the filter matches exactly what the
            // notification's PendingIntents broadcast.
            filter.addAction(pkgName+"."+MEDIA_ACTION_PLAYPAUSE);
            filter.addAction(pkgName + "."+MEDIA_ACTION_NEXT);
            filter.addAction(pkgName + "."+MEDIA_ACTION_PREV);
            // Dock changes and audio-becoming-noisy broadcasts reach the listener as pause
            // requests.
            filter.addAction("android.intent.action.DOCK_EVENT");
            filter.addAction("android.media.AUDIO_BECOMING_NOISY");
            mContext.registerReceiver(mNotificationReceiver, filter);
        }
    }

    /**
     * Shuts down whichever backend useMediaSession selects at the time of the call, then the
     * receiver. The receiver field is cleared so a later register can add it again.
     */
    public void unregisterRemoteControls()
    {
        if (useMediaSession()) {
            unregisterMediaSession();
        } else {
            unregisterRemoteControlsCompat();
        }

        if (mNotificationReceiver != null) {
            mContext.unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
    }

    public MediaSessionCompat.Token getSessionToken()
    {
        // Returns null on the remote-control path, and also before registerRemoteControls has
        // created the session.
        if (!useMediaSession() || mMediaSession == null) {
            return null;
        }

        return mMediaSession.getSessionToken();
    }

    public void setMediaTag(String mediaTag)
    {
        // Null is stored as an empty string, so getSessionTag never returns null.
        mSessionTag = mediaTag != null ? mediaTag : "";
    }

    public String getSessionTag() { return mSessionTag; }

    // Bitmaps
    private Bitmap decodeMediaAsset(String assetPath)
    {
        InputStream is;
        Bitmap bitmap = null;
        try {
            // Turning null into a string keeps replace from throwing; any failure below is caught
            // and returns null.
            if (assetPath == null) {
                assetPath = "";
            }
            // Removes every "assets/" in the path, so assets/art/cover.png opens as art/cover.png,
            // because AssetManager paths start inside the assets folder.
            assetPath = assetPath.replace("assets/", "");
            is = mContext.getAssets().open(assetPath);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            // A missing or unreadable asset is logged and gives null, which callers treat as no
            // artwork.
            Log.e(TAG, "Failed to load bitmap: " + e.getMessage());
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Stores all four values for the notification, then sends the title, the album and the decoded
     * album art to the active backend.
     */
    public void setMediaInfo(String title, String album, String albumArtPath, String largeArtPath)
    {
        mContentTitle = title;
        mContentText = album;
        mAlbumArt = albumArtPath;
        mLargeArt = largeArtPath;

        // Decoded again on every call. A missing asset passes a null bitmap on to the backend.
        Bitmap bmp = decodeMediaAsset(mAlbumArt);
        if (useMediaSession()) {
            setSessionMediaInfo(title, album, bmp);
        } else {
            setMediaInfoCompat(title,album,bmp);
        }
    }

    // Builds the notification
    public Notification buildMediaNotification(String mainActivity)
    {
        // Returns null without building anything when the title or text is null or empty, so
        // callers must check the result before posting it.
        Notification notification = null;
        if (mContentTitle == null || mContentText == null) {
            return notification;
        }

        if (mContentTitle.length() <= 0 || mContentText.length() <= 0) {
            return notification;
        }

        // Create the helper.
        NotificationHelper helper = new NotificationHelper(mContext);

        // Create the builder
        NotificationHelper.BuilderInterface builder = helper.getBuilder();

        // Builds the basic notification.
        builder.setWhen(0);
        builder.setContentInfo("");
        builder.setContentTitle(mContentTitle);
        builder.setContentText(mContentText);
        // Public visibility shows the full content on the lock screen, and high priority ranks the
        // notification above normal ones.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setPriority(Notification.PRIORITY_HIGH);

        // Small Icon
        String pkgName = mContext.getPackageName();
        // Resources are looked up by name in the app's package. getIdentifier returns 0 when the
        // name is not found, and then no small icon is set.
        int resourceId = mContext.getResources().getIdentifier("ic_notification", "drawable", pkgName);
        if (resourceId != 0) {
            builder.setSmallIcon(resourceId);
        }

        // Large Icon
        Bitmap largeBmp = decodeMediaAsset(mLargeArt);
        if (largeBmp != null) {
            builder.setLargeIcon(largeBmp);
        }

        // Intent
        int appid = mContext.getResources().getIdentifier("app_name", "string", pkgName);
        // The activity class name comes from the app_name string resource, or from mainActivity
        // when that is non-empty. It is added after the package, so com.example.app with Player
        // gives com.example.app.Player.
        String appName = "";
        if (appid != 0) {
            appName = mContext.getResources().getString(appid);
        }

        if (mainActivity != null && mainActivity.length() > 0) {
            Log.d(TAG, "Overriding App Name with "+mainActivity);
            appName = mainActivity;
        }

        Intent mainActivityIntent = new Intent();
        mainActivityIntent.setClassName(mContext.getPackageName(), mContext.getPackageName() + "." + appName);
        // These flags bring an existing instance of the activity to the top instead of stacking a
        // new one. NEW_TASK is needed because the launch comes from outside an activity.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT updates any matching PendingIntent instead of
        // creating a second one.
        PendingIntent mainAppPendingIntent = PendingIntent.getActivity(mContext, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(mainAppPendingIntent);
        // Ongoing only while playing, so the user can swipe away a stopped notification.
        builder.setOngoing(mPlaybackState == PLAYBACK_STATE_PLAYING);

        // Setup actions for the media control
        Intent prevIntent = new Intent(mContext.getPackageName()+"."+MEDIA_ACTION_PREV);
        Intent nextIntent = new Intent(mContext.getPackageName()+"."+MEDIA_ACTION_NEXT);
        Intent playPauseIntent = new Intent(mContext.getPackageName()+"."+MEDIA_ACTION_PLAYPAUSE);

        // All three use request code 0 but have different actions, so they stay separate
        // PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier one for the same action.
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(mContext, 0, prevIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(mContext, 0, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(mContext, 0, playPauseIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Media Controls
        int playPauseResourceId;
        int prevResourceId;
        int nextResourceId;

        String prevText;
        String nextText;
        String playPauseText;

        // The icon and label follow the stored state: playing shows Pause, and any other state
        // shows Play.
        if (mPlaybackState == PLAYBACK_STATE_PLAYING) {
            playPauseText = "Pause";
            playPauseResourceId = mContext.getResources().getIdentifier("ic_action_pause", "drawable", pkgName);
        } else {
            playPauseText = "Play";
            playPauseResourceId = mContext.getResources().getIdentifier("ic_action_play", "drawable", pkgName);
        }

        prevText = "Prev";
        prevResourceId = mContext.getResources().getIdentifier("ic_action_rewind", "drawable", pkgName);

        nextText = "Next";
        nextResourceId = mContext.getResources().getIdentifier("ic_action_ff", "drawable", pkgName);

        // The order matters: indices 0, 1 and 2 in setShowActionsInCompactView refer to Prev,
        // Play/Pause and Next in the order they are added.
        builder.addAction(prevResourceId, prevText, prevPendingIntent);
        builder.addAction(playPauseResourceId, playPauseText, playPausePendingIntent);
        builder.addAction(nextResourceId, nextText, nextPendingIntent);
        // Takes effect only with the MediaStyle builder; the compat builder ignores it.
        builder.setShowActionsInCompactView(0,1,2);
        notification = builder.build();
        return notification;
    }

    // Media Control Registration for Older Devices
    private void registerRemoteControlsCompat(ComponentName component)
    {
        // Registers the component for hardware media buttons, then wraps a MEDIA_BUTTON broadcast
        // aimed at it in a client that offers previous, play/pause and next.
        Log.d(MediaSessionHelper.TAG, "Registering remote control client and receiver with component: " + component);
        mRemoteReceiver = component;

        final AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        am.registerMediaButtonEventReceiver(mRemoteReceiver);

        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(mRemoteReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        mRemoteControlClient = new RemoteControlClientCompat(mediaPendingIntent);
        mRemoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT
        );
        RemoteControlHelper.registerRemoteControlClient(am, mRemoteControlClient);
    }

    // Media Session Registration for Lollipop
    private void registerMediaSession()
    {
        Log.d(MediaSessionHelper.TAG, "Registering Media Session");
        // The session is created with the fixed TAG, not with mSessionTag.
        mMediaSession = new MediaSessionCompat(mContext, TAG);
        // These flags tell the system that the session takes media buttons and transport controls,
        // so the callback below receives them.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        mMediaSession.setActive(true);

        // Callback.
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onCommand(String command, Bundle args, ResultReceiver cb) {
                super.onCommand(command, args, cb);
                Log.d(MediaSessionHelper.TAG, "Received command: " + command);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            // Each callback calls super first, logs, and then calls the listener if one is set.
            @Override
            public void onPlay() {
                super.onPlay();
                Log.d(MediaSessionHelper.TAG, "Session Play");
                if (mListener != null) {
                    mListener.onSessionPlay();
                }
            }

            @Override
            public void onPause() {
                // A pause from the session reaches the listener as onSessionStop.
                super.onPause();
                Log.d(MediaSessionHelper.TAG, "Session Pause");
                if (mListener != null) {
                    mListener.onSessionStop();
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.d(MediaSessionHelper.TAG, "Session Skip to Next");
                if (mListener != null) {
                    mListener.onSessionNext();
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Log.d(MediaSessionHelper.TAG, "Session Skip to Previous");
                if (mListener != null) {
                    mListener.onSessionPrevious();
                }
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                Log.d(MediaSessionHelper.TAG, "Session Fast Forward");
                if (mListener != null) {
                    mListener.onSessionSeekForward();
                }
            }

            @Override
            public void onRewind() {
                super.onRewind();
                Log.d(MediaSessionHelper.TAG, "Session Rewind");
                if (mListener != null) {
                    mListener.onSessionSeekBackward();
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                Log.d(MediaSessionHelper.TAG, "Session Stop");
                if (mListener != null) {
                    mListener.onSessionStop();
                }
            }

            // Seek and rating requests go only to the base class and never reach the listener.
            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(RatingCompat rating) {
                super.onSetRating(rating);
            }
        });

        // If the controller cannot be created it stays null, and setSessionMediaInfo then sends no
        // metadata.
        try {
            mMediaController = new MediaControllerCompat(mContext, mMediaSession.getSessionToken());
        } catch (Exception e) {
            Log.e(MediaSessionHelper.TAG, "Failed to create media controller: " + e.getMessage());
            mMediaController = null;
        }
    }

    // Sets the playback state
    private void setPlaybackStateCompat(int playbackState)
    {
        if (mRemoteControlClient != null)
        {
            int rcPlaybackState;
            // STOPPED maps to PAUSED and every other value maps to PLAYING. With no client
            // registered, the call does nothing.
            switch (playbackState)
            {
                case MediaSessionHelper.PLAYBACK_STATE_STOPPED:
                    rcPlaybackState = RemoteControlClient.PLAYSTATE_PAUSED;
                    break;
                default:
                    rcPlaybackState = RemoteControlClient.PLAYSTATE_PLAYING;
            }

            mRemoteControlClient.setPlaybackState(rcPlaybackState);
        }
    }

    private void setSessionPlaybackState(int playbackState)
    {
        if (mMediaSession != null)
        {
            PlaybackStateCompat.Builder bob = new PlaybackStateCompat.Builder();
            // Unknown inputs keep STATE_NONE with speed 0. For example, PLAYING gives
            // STATE_PLAYING at speed 1 and STOPPED gives STATE_PAUSED at speed 0.
            float speed = 0.0f;
            int compatState = PlaybackStateCompat.STATE_NONE;
            if (playbackState == MediaSessionHelper.PLAYBACK_STATE_STOPPED) {
                compatState = PlaybackStateCompat.STATE_PAUSED;
                speed = 0.0f;
            } else if (playbackState == MediaSessionHelper.PLAYBACK_STATE_PLAYING) {
                compatState = PlaybackStateCompat.STATE_PLAYING;
                speed = 1f;
            }

            // The position is always sent as unknown, so only the state and the speed carry
            // information.
            bob.setState(compatState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, speed);
            mMediaSession.setPlaybackState(bob.build());
        }
    }

    // Sets transport flags
    private void setTransportControlFlagsCompat(int flags)
    {
        if (mRemoteControlClient != null)
        {
            mRemoteControlClient.setTransportControlFlags(flags);
        }
    }

    private void setSessionTransportControlFlags(int flags)
    {

    }

    // Sets the meta data
    private void setMediaInfoCompat(String title, String album, Bitmap albumArtBmp)
    {
        if (mRemoteControlClient != null) {
            RemoteControlClientCompat.MetadataEditorCompat editor = mRemoteControlClient.editMetadata(false);
            // The album string is stored under the artist key, the same as on the session path.
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, album);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArtBmp);
            editor.apply();
        }
    }

    private void setSessionMediaInfo(String title, String album, Bitmap albumArtBmp)
    {
        if (mMediaController != null && mMediaSession != null)
        {
            MediaMetadataCompat.Builder bob = new MediaMetadataCompat.Builder();
            bob.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, album);
            bob.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            bob.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArtBmp);
            MediaMetadataCompat newData = bob.build();
            mMediaSession.setMetadata(newData);
        }
    }

    // Unregisters the remote controls
    private void unregisterRemoteControlsCompat()
    {
        // The client and the receiver are cleared separately, so a half-finished registration is
        // still undone, and a second call does nothing.
        final AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (mRemoteControlClient != null) {
            Log.d(MediaSessionHelper.TAG, "Unregistering remote control client");
            RemoteControlHelper.unregisterRemoteControlClient(am, mRemoteControlClient);
            mRemoteControlClient = null;

        }

        if (mRemoteReceiver != null) {
            Log.d(MediaSessionHelper.TAG, "Unregistering remote control receiver");
            am.unregisterMediaButtonEventReceiver(mRemoteReceiver);
            mRemoteReceiver = null;
        }
    }

    // Unregisters the Media Session
    private void unregisterMediaSession()
    {
        if (mMediaSession != null) {
            Log.d(MediaSessionHelper.TAG, "Unregistering Media Session");
            // The session is made inactive before it is released. The field is set to null so
            // getSessionToken and the setters stop using it.
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    /**
     * A non-static inner class, so it can read mListener. It compares each action with the same
     * package-prefixed strings that the filter registers.
     */
    public class MediaNotificationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(MediaSessionHelper.TAG, "Received media notification action: " + action);
                // Uses the context given to onReceive, which reports the same package name as
                // mContext.
                final String pkgName = context.getPackageName();
                if (action.equals(pkgName + "." + MEDIA_ACTION_PLAYPAUSE)) {
                    if (mListener != null) {
                        mListener.onSessionTogglePlay();
                    }
                } else if (action.equals(pkgName + "." + MEDIA_ACTION_NEXT)) {
                    if (mListener != null) {
                        mListener.onSessionNext();
                    }
                } else if (action.equals(pkgName + "." + MEDIA_ACTION_PREV)) {
                    if (mListener != null) {
                        mListener.onSessionPrevious();
                    }
                } else if (action.equals("android.intent.action.DOCK_EVENT") || action.equals("android.media.AUDIO_BECOMING_NOISY")) {
                    // Dock events and audio-becoming-noisy events both become a pause request.
                    if (mListener != null) {
                        mListener.onSessionPause();
                    }
                }
            }
        }
    }
}
