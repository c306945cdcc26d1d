/*
 * Builds the single media notification for StreamingService from its session's current metadata
 * and playback state, and posts it through startForeground so the service stays in the foreground.
 * The constructor opens a controller on the service's session token. A metadata callback on that
 * controller rebuilds the notification whenever metadata changes while the state is playing,
 * paused or buffering. Color and small icon are kept in fields and are read only when
 * startNotification builds.
 */
package com.zenlatro.mega.audio;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.zenlatro.mega.R;
import com.zenlatro.mega.audio.utils.LogHelper;

/**
 * Shows the media notification of StreamingService, built from its session's metadata and
 * playback state, and keeps the service in the foreground with it.
 */
public class MediaNotificationManager {
    private static final String TAG = LogHelper.makeLogTag(MediaNotificationManager.class);

    /**
     * A fixed id means each startNotification call replaces the same posted notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 412;

    private final StreamingService mService;

    /**
     * These defaults apply until the setters are called, and the builder reads both fields on each
     * build.
     */
    private int mNotificationColor = NotificationCompat.COLOR_DEFAULT;
    private int mNotificationSmallIcon = R.mipmap.ic_notification;

    /**
     * Stays null if the session could not be reached in the constructor, and then
     * startNotification returns without posting anything.
     */
    private MediaControllerCompat mController;

    public MediaNotificationManager(StreamingService service) {
        mService = service;
        try {
            // The service's session token must already be available here; a RemoteException leaves
            // mController null and registers no callback.
            mController = new MediaControllerCompat(service, service.getMediaSessionToken());
            // Art fetched after the notification was built arrives only as new metadata.
            mController.registerCallback(new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    PlaybackStateCompat playbackState = mController.getPlaybackState();
                    // Only these three states trigger a rebuild, so metadata set while stopped, in
                    // error or with no state does not bring the notification or the foreground
                    // back.
                    int state = playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState();
                    if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_BUFFERING) {
                        startNotification();
                    }
                }
            });
        } catch (RemoteException e) {
            LogHelper.e(TAG, e, "Could not reach the media session");
        }
    }

    /**
     * Takes effect at the next startNotification call; the notification already shown keeps its
     * old color.
     */
    public void setNotificationColor(int color) {
        mNotificationColor = color;
    }

    /**
     * Like the color, the new icon shows only after the next rebuild.
     */
    public void setNotificationSmallIcon(int resId) {
        mNotificationSmallIcon = resId;
    }

    /**
     * Shows the notification, or refreshes it, and makes the service foreground with it.
     */
    public void startNotification() {
        // Without a controller there is no metadata or state to read, so the service is not made
        // foreground here.
        if (mController == null) {
            return;
        }
        MediaMetadataCompat metadata = mController.getMetadata();
        PlaybackStateCompat playbackState = mController.getPlaybackState();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService);
        // With no metadata the notification has no title, text or large icon, only the action and
        // the small icon.
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            // Null until art is fetched; the later metadata change that carries it rebuilds the
            // notification through the callback above.
            Bitmap art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setLargeIcon(art);
        }

        int state = playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState();
        // Buffering counts as playing, so the one action offered is Pause; paused, stopped, none
        // and every other state offer Play. For example, STATE_BUFFERING gives the pause icon with
        // ACTION_PAUSE.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            // The pending intent sends a media button event for the action rather than calling the
            // player directly.
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_PAUSE)));
        } else {
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play, "Play",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_PLAY)));
        }

        // Index 0 in the compact view is the single action added above, so it stays visible when
        // collapsed; public visibility shows the full content on the lock screen.
        Notification notification = builder
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mService.getMediaSessionToken())
                        .setShowActionsInCompactView(0))
                .setSmallIcon(mNotificationSmallIcon)
                .setColor(mNotificationColor)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .build();

        // Called on every refresh; the same id replaces the posted notification while the service
        // stays foreground.
        mService.startForeground(NOTIFICATION_ID, notification);
    }
}
