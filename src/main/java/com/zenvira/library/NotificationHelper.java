/*
 * Hides the difference between API levels when building a media notification, behind
 * BuilderInterface. The constructor chooses once: a framework Notification.Builder with MediaStyle
 * on API 21 and later, or a NotificationCompat.Builder otherwise. getBuilder returns that same
 * instance each time. Each setter passes straight through to the wrapped builder. Compact-view
 * actions and the session token take effect only on the MediaStyle path, because the compat
 * builder's versions of these two methods are empty.
 */
package com.zenvira.library;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;

// NotificationHelper wraps some of the older build stuff for L
public class NotificationHelper
{
    /**
     * Covers the builder calls MediaSessionHelper makes, plus delete intent, extras, category and
     * session token, which it does not use.
     */
    public interface BuilderInterface
    {
        void setContentTitle(String title);
        void setContentText(String text);
        void setContentInfo(String info);
        void setContentIntent(PendingIntent intent);
        void setDeleteIntent(PendingIntent intent);
        void setWhen(long when);
        void setSmallIcon(int iconResId);
        void setLargeIcon(Bitmap bmp);
        void setPriority(int priority);
        void setOngoing(boolean ongoing);
        void addAction(int iconResId, String text, PendingIntent intent);
        void setShowActionsInCompactView(int... actions);
        void addExtras(Bundle extras);
        void setCategory(String category);
        void setVisibility(int visibility);
        void setSessionToken(MediaSessionCompat.Token token);
        Notification build();
    }

    // Generates a MediaStyle builder
    @TargetApi(21)
    private class MediaStyleBuilder implements BuilderInterface
    {
        private Notification.Builder mBuilder;
        private Notification.MediaStyle mMediaStyle;

        public MediaStyleBuilder(Context ctx) {
            mBuilder = new Notification.Builder(ctx);
            mMediaStyle = new Notification.MediaStyle();
            // The style is attached here, before any other calls. Later changes made through
            // setShowActionsInCompactView and setSessionToken still apply when build runs.
            mBuilder.setStyle(mMediaStyle);
        }

        @Override
        public void setContentTitle(String title) {
            mBuilder.setContentTitle(title);
        }

        @Override
        public void setContentText(String text) {
            mBuilder.setContentText(text);
        }

        @Override
        public void setContentInfo(String info) {
            mBuilder.setContentInfo(info);
        }

        @Override
        public void setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
        }

        @Override
        public void setWhen(long when) {
            mBuilder.setWhen(when);
        }

        @Override
        public void setSmallIcon(int iconResId) {
            mBuilder.setSmallIcon(iconResId);
        }

        @Override
        public void setLargeIcon(Bitmap bmp) {
            mBuilder.setLargeIcon(bmp);
        }

        @Override
        public void setPriority(int priority) {
            mBuilder.setPriority(priority);
        }

        @Override
        public void setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
        }

        @Override
        public void addAction(int iconResId, String text, PendingIntent intent) {
            mBuilder.addAction(iconResId,text,intent);
        }

        @Override
        public void addExtras(Bundle extras) {
            mBuilder.addExtras(extras);
        }

        @Override
        public void setCategory(String category) {
            mBuilder.setCategory(category);
        }

        @Override
        public void setVisibility(int visibility) {
            mBuilder.setVisibility(visibility);
        }

        @Override
        public void setShowActionsInCompactView(int... actions)
        {
            // Indices count actions in the order they were added; MediaSessionHelper passes 0, 1
            // and 2.
            mMediaStyle.setShowActionsInCompactView(actions);
        }

        @Override
        public void setSessionToken(MediaSessionCompat.Token token)
        {
            // A null token is ignored. Otherwise the compat token is unwrapped to the framework
            // MediaSession.Token that MediaStyle needs.
            if (token != null) {
                mMediaStyle.setMediaSession((MediaSession.Token)token.getToken());
            }
        }

        @Override
        public Notification build() {
            return mBuilder.build();
        }
    }

    // Generates a backport builder
    private class CompatBuilder implements BuilderInterface
    {
        /**
         * Used below API 21. It builds a plain notification with actions but without a media
         * style.
         */
        private NotificationCompat.Builder mBuilder;
        public CompatBuilder(Context ctx) {
            mBuilder = new NotificationCompat.Builder(ctx);
        }

        @Override
        public void setContentTitle(String title) {
            mBuilder.setContentTitle(title);
        }

        @Override
        public void setContentText(String text) {
            mBuilder.setContentText(text);
        }

        @Override
        public void setContentInfo(String info) {
            mBuilder.setContentInfo(info);
        }

        @Override
        public void setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
        }

        @Override
        public void setWhen(long when) {
            mBuilder.setWhen(when);
        }

        @Override
        public void setSmallIcon(int iconResId) {
            mBuilder.setSmallIcon(iconResId);
        }

        @Override
        public void setLargeIcon(Bitmap bmp) {
            mBuilder.setLargeIcon(bmp);
        }

        @Override
        public void setPriority(int priority) {
            mBuilder.setPriority(priority);
        }

        @Override
        public void setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
        }

        @Override
        public void addAction(int iconResId, String text, PendingIntent intent) {
            mBuilder.addAction(iconResId,text,intent);
        }

        @Override
        public void addExtras(Bundle extras) {
            mBuilder.addExtras(extras);
        }

        @Override
        public void setCategory(String category) {
            mBuilder.setCategory(category);
        }

        @Override
        public void setVisibility(int visibility) {
            mBuilder.setVisibility(visibility);
        }

        /**
         * Empty, because the compat path has no media style to set up, so the compact-view indices
         * are dropped.
         */
        @Override
        public void setShowActionsInCompactView(int... actions)
        {

        }

        /**
         * Empty for the same reason: a session token has nowhere to go without a MediaStyle.
         */
        @Override
        public void setSessionToken(MediaSessionCompat.Token token)
        {

        }

        @Override
        public Notification build() {
            return mBuilder.build();
        }
    }

    /**
     * getBuilder returns this same instance every time, so settings stay on it; use a new
     * NotificationHelper for each notification to start clean.
     */
    private BuilderInterface mBuilder;
    public NotificationHelper(Context ctx) {
        // LOLLIPOP is API 21, the level where Notification.MediaStyle and setVisibility first
        // exist.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder = new MediaStyleBuilder(ctx);
        } else {
            mBuilder = new CompatBuilder(ctx);
        }
    }

    // Returns a generic builder helper
    public BuilderInterface getBuilder() {
        return mBuilder;
    }
}
