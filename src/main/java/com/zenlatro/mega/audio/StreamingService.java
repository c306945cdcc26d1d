package com.zenlatro.mega.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.zenlatro.mega.audio.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;

public class StreamingService extends Service implements Playback.Callback {
    private static final String TAG = LogHelper.makeLogTag(StreamingService.class);

    // Connection types
    private static final String CONNECTION_TYPE_NONE = "NONE";
    private static final String CONNECTION_TYPE_UNKNOWN = "UNKNOWN";

    private MediaSessionCompat mMediaSession;
    private Playback mPlayback;

    private boolean mIsStopped = true;

    // Notification stuff
    private MediaNotificationManager mMediaNotificationManager;

    // Binder
    private final IBinder mBinder = new LocalBinder();

    // Handler used to stop the stream a short while after connectivity is lost.
    private final Handler mHandler = new Handler();
    private Runnable mResetPlayer;

    // Connectivity
    private ConnectivityManager mConnectivityManager;
    private ConnectivityBroadcastReceiver mConnectivityBroadcastReceiver;
    private String mConnectivity = "";
    private Bundle mLatestStreamData;
    private boolean mNoNetworkPermission = false;
    private boolean mIsWaitingForConnectivity = false;

    @Override
    public void onCreate() {
        LogHelper.d(TAG, "Creating AudioStreamingService...");

        // Create a MediaSessionCompat
        mMediaSession = new MediaSessionCompat(this, TAG);
        // Lets the session receive hardware media buttons and transport control commands.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Set MediaSessionCompat.Callback
        mMediaSession.setCallback(new MediaSessionCallback());

        // Placeholder state until the player publishes its own, which happens below.
        PlaybackStateCompat initialState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .build();
        mMediaSession.setPlaybackState(initialState);

        // Create the Audio Playback object
        mPlayback = new ExoPlayback(this);
        // Publishing state NONE skips the notification branch in updatePlaybackState. This matters
        // because the notification manager is only created a few lines below.
        mPlayback.setState(PlaybackStateCompat.STATE_NONE);
        mPlayback.setCallback(this);
        mPlayback.start();
        updatePlaybackState(null);

        mMediaNotificationManager = new MediaNotificationManager(this);

        // Connectivity receiver
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        mConnectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();
        registerConnectivityReceiver();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        LogHelper.d(TAG, "Received start id ", startId, ": ", startIntent);
        // Media button intents started by MediaButtonReceiver are forwarded to the session
        // callback.
        MediaButtonReceiver.handleIntent(mMediaSession, startIntent);

        // The service is not recreated if the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LogHelper.d(TAG, "Destroying AudioStreamingService...");
        // A pending stop for lost connectivity is dropped, and the player and what it holds are
        // released.
        mHandler.removeCallbacks(mResetPlayer);
        mPlayback.stop(false);
        mMediaSession.release();

        // Unregistered here because it was registered in onCreate; the flag check allows this to
        // run even if it is no longer registered.
        unregisterConnectivityReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Update the current media player state, optionally showing an error message.
     *
     * @param error if not null, error message to present to the user.
     */
    private void updatePlaybackState(String error) {
        LogHelper.d(TAG, "updatePlaybackState, playback state=", mPlayback.getState());

        // The position is always reported as unknown.
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions());

        int state = mPlayback.getState();

        // If there is an error message, send it to the playback state:
        if (error != null) {
            // Error states are really only supposed to be used for errors that cause playback to
            // stop unexpectedly and persist until the user takes action to fix it.
            stateBuilder.setErrorMessage(error);
            // An error message overrides whatever state the player reports.
            state = PlaybackStateCompat.STATE_ERROR;
        }
        stateBuilder.setState(state, position, 1.0f);

        mMediaSession.setPlaybackState(stateBuilder.build());

        // Only these states start the notification; other states leave it as it is.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_BUFFERING) {
            mMediaNotificationManager.startNotification();
        }
    }

    /**
     * Actions offered to controllers, depending on whether the player is buffering, playing or neither.
     */
    private long getAvailableActions() {
        // Buffering offers only stop, playing offers stop and pause, and any other state offers
        // play.
        return mPlayback.isBuffering()
                ? PlaybackStateCompat.ACTION_STOP
                : mPlayback.isPlaying()
                    ? PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                    : PlaybackStateCompat.ACTION_PLAY;
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mMediaSession.getSessionToken();
    }

    /**
     * Set the given metadata on the media session and fetch its album art if needed.
     * @param mediaMetadata Metadata to set.
     */
    private void updateMetadata(MediaMetadataCompat mediaMetadata) {
        LogHelper.d(TAG, "Updating metadata");

        // Set the proper album artwork on the media session, so it can be shown in the
        // locked screen and in other places.
        mMediaSession.setMetadata(mediaMetadata);
        // Art is fetched only when there is a URI but no bitmap. After a successful fetch the
        // bitmap is set, so later updates with the same metadata do not fetch again.
        if (mediaMetadata.getDescription().getIconBitmap() == null &&
                mediaMetadata.getDescription().getIconUri() != null) {
            // The iconUri is assumed to be a valid URL formatted String.
            // async fetch the album art icon
            String albumUri = mediaMetadata.getDescription().getIconUri().toString();
            try {
                ArtCache.getInstance().fetch(albumUri, new ArtCache.FetchListener() {
                    @Override
                    public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                        // Built from the metadata passed to this call, adding only the two
                        // bitmaps.
                        MediaMetadataCompat updatedMediaMetadataCompat = new MediaMetadataCompat.Builder(mediaMetadata)
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)
                                .build();
                        mMediaSession.setMetadata(updatedMediaMetadataCompat);
                    }
                });
            } catch (Exception e) {
                // A failed fetch request is only logged; the metadata stays without art.
                LogHelper.e(TAG, e);
            }
        }

        updatePlaybackState(null);
    }

    /**
     * Update the current media metadata to a single given metadata field.
     * @param metaId Metadata field meta id.
     * @param data Metadata field data in String format.
     */
    private void updateMetadata(String metaId, String data) {
        // Starts from the session's current metadata, so fields not named here keep their values.
        // Before any stream was played there is none yet.
        MediaMetadataCompat mediaMetadata = mMediaSession.getController().getMetadata();
        MediaMetadataCompat.Builder mediaMetadataBuilder = (mediaMetadata == null
                ? new MediaMetadataCompat.Builder() : new MediaMetadataCompat.Builder(mediaMetadata))
                .putString(metaId, data);

        // When the image URI changes, the previously fetched album art has to be cleared so the new one is fetched.
        if (MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI.equals(metaId))
            mediaMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, null);

        mediaMetadata = mediaMetadataBuilder.build();
        updateMetadata(mediaMetadata);
    }

    /**
     * Update the current media metadata to a list of given metadata fields at once.
     * @param metaMap Metadata fields in a Map where the key is the metadata field meta id, and its value the corresponding value.
     */
    private void updateMetadata(Map<String, String> metaMap) {
        MediaMetadataCompat mediaMetadata = mMediaSession.getController().getMetadata();
        MediaMetadataCompat.Builder mediaMetadataBuilder = mediaMetadata == null
                ? new MediaMetadataCompat.Builder() : new MediaMetadataCompat.Builder(mediaMetadata);
        for (Map.Entry<String, String> entry: metaMap.entrySet()) {
            String metaId = entry.getKey();
            mediaMetadataBuilder.putString(metaId, entry.getValue());

            // When the image URI changes, the previously fetched album art has to be cleared so the new one is fetched.
            if (MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI.equals(metaId))
                mediaMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, null);
        }
        mediaMetadata = mediaMetadataBuilder.build();
        updateMetadata(mediaMetadata);
    }

    public void setStreamMetadata(String title, String subtitle, String imageUri) {
        Map<String, String> metaMap = new HashMap<>();

        // Null arguments are left out, so those fields keep their current values. With all three
        // null the map is empty, and the same metadata is published again along with a refreshed
        // playback state.
        if(title != null)
            metaMap.put(MediaMetadataCompat.METADATA_KEY_TITLE, title);

        if(subtitle != null)
            metaMap.put(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle);

        if(imageUri != null)
            metaMap.put(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUri);

        updateMetadata(metaMap);
    }

    public void setStreamTitle(String title) {
        updateMetadata(MediaMetadataCompat.METADATA_KEY_TITLE, title);
    }

    public void setStreamSubtitle(String subtitle) {
        updateMetadata(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle);
    }

    public void setStreamImageUri(String imageUri) {
        updateMetadata(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUri);
    }

    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            super.onPlay();
            LogHelper.d(TAG, "onPlay callback");

            // Only a paused stream can be resumed; play(null) resumes it without a new URI.
            if (mPlayback.isPaused()) {
                mPlayback.play(null);
            } else {
                LogHelper.w(TAG, "No stream set to resume. You should provide an audio stream to play calling playStream or playFromUri");
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            LogHelper.d(TAG, "onPlayFromMediaId callback. uri: ", mediaId, " | extras: ", extras);
            // The session is activated on the first play request.
            if (!mMediaSession.isActive()) {
                mMediaSession.setActive(true);
            }

            // Replaces all previous metadata, including any art bitmaps, so art for the new image
            // URI is fetched.
            MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, extras.getString("title"))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, extras.getString("subtitle"))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, extras.getString("imageUri"))
                    .build();

            updateMetadata(mediaMetadata);

            // Metadata is published before playback starts, so the first state update already has
            // the new title.
            mPlayback.play(mediaId);
        }

        @Override
        public void onPause() {
            super.onPause();
            LogHelper.d(TAG, "onPause callback");
            mPlayback.pause();
        }

        @Override
        public void onStop() {
            super.onStop();
            LogHelper.d(TAG, "onStop callback");
            mPlayback.stop(true);

            // Publishes the stopped state right after the stop request.
            updatePlaybackState(null);
        }
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        updatePlaybackState(null);
    }

    @Override
    public void onError(String error) {
        updatePlaybackState(error);
    }

    // Client binding

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Clients in the same process get the service instance directly and call its public
         * methods.
         */
        StreamingService getService() {
            // Return this instance of LocalService so clients can call public methods
            return StreamingService.this;
        }
    }

    public void playStream(String streamUri, String title, String subtitle, String imageUri) {
        LogHelper.d(TAG, "Play stream: ", streamUri, title, subtitle, imageUri);

        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putString("subtitle", subtitle);
        extras.putString("imageUri", imageUri);
        extras.putString("streamUri", streamUri);

        // Dispatched through the session's own controller, so onPlayFromMediaId sets the metadata
        // and starts playback like any external controller would.
        mMediaSession.getController().getTransportControls().playFromMediaId(streamUri, extras);

        // Kept so the stream can be replayed with the same fields when connectivity returns.
        mLatestStreamData = extras;

        // mIsStopped reflects whether a stream was requested. It starts true, so losing the
        // network before any play schedules no stop.
        mIsStopped = false;
    }

    public void pauseStream() {
        LogHelper.d(TAG, "Pause stream");
        mMediaSession.getController().getTransportControls().pause();
    }

    public void resumeStream() {
        LogHelper.d(TAG, "Resume stream");
        mMediaSession.getController().getTransportControls().play();
    }

    public void stopStream() {
        LogHelper.d(TAG, "Stop stream");
        mMediaSession.getController().getTransportControls().stop();

        mIsStopped = true;
    }

    /**
     * Helper method to check stream playing status.
     * @return true if the stream is playing.
     */
    public boolean isStreamPlaying() {
        return mPlayback.isPlaying();
    }

    /**
     * Helper method to check stream paused status.
     * @return true if the stream is paused.
     */
    public boolean isStreamPaused() {
        return mPlayback.isPaused();
    }

    public void setStreamVolume(Float volume) {
        LogHelper.d(TAG, "Setting stream volume");
        // Guards calls that reach the service before onCreate has created the player.
        if(mPlayback == null) {
            LogHelper.d(TAG, "Playback is not instantiated");
            return;
        }

        mPlayback.setVolume(volume);
    }

    public void setNotificationColor(int color) {
        mMediaNotificationManager.setNotificationColor(color);
    }

    public void setNotificationSmallIcon(int resId) {
        mMediaNotificationManager.setNotificationSmallIcon(resId);
    }

    // Connectivity

    /**
     * Receive connectivity state changes.
     */
    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        /**
         * Tracks registration so register and unregister each run at most once. Unregistering a
         * receiver that is not registered throws IllegalArgumentException.
         */
        private boolean isRegistered = false;

        public void setRegistered(boolean registered) {
            isRegistered = registered;
        }

        public boolean isRegistered() {
            return isRegistered;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter has only this action; the check keeps other intents from triggering a
            // connectivity update.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateConnectionType();
            }
        }
    }

    /**
     * Register connectivity state change receiver.
     */
    private void registerConnectivityReceiver() {
        if (mConnectivityBroadcastReceiver != null && !mConnectivityBroadcastReceiver.isRegistered()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mConnectivityBroadcastReceiver, intentFilter);
            mConnectivityBroadcastReceiver.setRegistered(true);
        }
    }

    /**
     * Unregister connectivity state change receiver.
     */
    private void unregisterConnectivityReceiver() {
        if (mConnectivityBroadcastReceiver != null && mConnectivityBroadcastReceiver.isRegistered()) {
            unregisterReceiver(mConnectivityBroadcastReceiver);
            mConnectivityBroadcastReceiver.setRegistered(false);
        }
    }

    /**
     * The system connectivity state may have changed.
     * It may not have changed, but it may be a good opportunity to see if it has.
     *
     * When the connection is lost, the stream is stopped after a delay; when it is back,
     * the latest stream is played again.
     */
    private void updateConnectionType() {
        String currentConnection = getCurrentConnectionType();
        // Acts only when the type differs from the last one seen, so repeated broadcasts reporting
        // the same network do nothing. UNKNOWN counts as connected here, so it cancels a pending
        // stop just like WIFI or MOBILE.
        if (!currentConnection.equalsIgnoreCase(mConnectivity)) {
            mConnectivity = currentConnection;
            LogHelper.d(TAG, "Connectivity changed to " + mConnectivity);
            if (CONNECTION_TYPE_NONE.equals(mConnectivity)) {
                if (!mIsStopped) {
                    // A new runnable is created on each loss; removeCallbacks below only cancels
                    // the one stored last.
                    mResetPlayer = new Runnable() {
                        @Override
                        public void run() {
                            LogHelper.d(TAG, "Releasing player due to connection lost");
                            // stopStream sets mIsStopped to true before the flag below is set. The
                            // reconnect branch needs both values.
                            stopStream();
                            mIsWaitingForConnectivity = true;
                        }
                    };
                    // The stop is delayed 3000 ms so that a short drop does not end playback. If
                    // any connected type is reported within those 3 seconds, the removeCallbacks
                    // below cancels it.
                    mHandler.postDelayed(mResetPlayer, 3000);
                }
            } else {
                mHandler.removeCallbacks(mResetPlayer);
                // Replays only after the delayed stop has actually run and a stream was played
                // earlier. If no runnable has been posted yet, mIsWaitingForConnectivity is still
                // false and nothing is replayed.
                if (mIsWaitingForConnectivity && mIsStopped && mLatestStreamData != null) {
                    LogHelper.d(TAG, "Connection is back, preparing player");
                    // Goes through playStream, so mIsStopped becomes false again and
                    // mLatestStreamData is replaced by an equal bundle.
                    playStream(
                            mLatestStreamData.getString("streamUri"),
                            mLatestStreamData.getString("title"),
                            mLatestStreamData.getString("subtitle"),
                            mLatestStreamData.getString("imageUri"));
                    // Cleared so later network changes do not replay the stream again.
                    mIsWaitingForConnectivity = false;
                }
            }
        }
    }

    /**
     * @return "NONE" if not connected, the upper-cased network type name (e.g. "WIFI", "MOBILE") if connected,
     * or "UNKNOWN" if the type is not valid or network permission is missing.
     */
    private String getCurrentConnectionType() {
        String connectionType;
        try {
            NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                if (ConnectivityManager.isNetworkTypeValid(network.getType())) {
                    // For example, a type name of "wifi" or "WIFI" becomes "WIFI".
                    connectionType = network.getTypeName().toUpperCase();
                } else {
                    connectionType = CONNECTION_TYPE_UNKNOWN;
                }
            } else {
                connectionType = CONNECTION_TYPE_NONE;
            }
        } catch (SecurityException e) {
            // A missing network permission reports UNKNOWN, never NONE, so in that case
            // connectivity loss never stops the stream.
            mNoNetworkPermission = true;
            connectionType = CONNECTION_TYPE_UNKNOWN;
        }
        return connectionType;
    }
}
