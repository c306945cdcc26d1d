/*
 * Exposes a React Native module named AudioPlayer that forwards JavaScript playback commands to
 * StreamingService, which the constructor starts and binds. Until the binding connects, most
 * commands are logged and dropped. play still records its stream, so the connection callback can
 * start it. Once connected, a MediaControllerCompat tracks the service's media session. Its
 * callback maps playback states to strings, and notifyStateChange sends them to JavaScript as
 * playbackStateDidChange events. If the React instance is not running yet, the event is retried
 * every 500 ms. A stopped state unbinds the service and forgets the stored stream.
 */
package com.zenlatro.mega.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.zenlatro.mega.R;
import com.zenlatro.mega.audio.utils.LogHelper;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class AudioPlayer extends ReactContextBaseJavaModule {
    /**
     * Returned by getName; JavaScript finds the module under this name.
     */
    public static final String CLASS_NAME = "AudioPlayer";
    private static final String TAG = LogHelper.makeLogTag(CLASS_NAME);

    ReactApplicationContext reactContext;

    /**
     * Set right after bindService and cleared by unbindService, so the binding is released at most
     * once.
     */
    private boolean isBound = false;
	
    /**
     * The last arguments given to play. onServiceConnected uses them to start a stream requested
     * before the connection, and play compares the URI to skip a duplicate request.
     */
    private String lastStreamUri;
    private String lastStreamTitle;
    private String lastStreamSubtitle;
    private String lastStreamImageUri;

    /**
     * The last state sent or queued for JavaScript. It is used to drop repeats, and a retry
     * resends it.
     */
    private String lastStreamState;

    /**
     * -1 means no color has been requested, so onServiceConnected leaves the service's color
     * unchanged.
     */
    private int notificationColor = -1;

    private StreamingService streamingService;
    private MediaControllerCompat mMediaController;
    private MediaSessionCompat.Token mMediaSessionToken;

    /**
     * True while a delayed retry is pending; it lets a notifyStateChange(null) call from that
     * retry go through.
     */
    private boolean waitingForCatalyst = false;
    /**
     * Bound to the main looper, so retries posted from it run on the main thread.
     */
    private Handler handler;

    public AudioPlayer(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        handler = new Handler(context.getMainLooper());
        // The service is started as well as bound, so it keeps running after this module unbinds.
        context.startService(new Intent(context, StreamingService.class));
        // The connection arrives asynchronously, so streamingService stays null until
        // onServiceConnected runs.
        context.bindService(new Intent(context, StreamingService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    @Override
    public String getName() {
        return CLASS_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        return constants;
    }

    /**
     * Connection to the streaming service that manages the MediaSession and MediaPlayer.
     *
     * Once the connection is established, a stream that is already playing is
     * reported to JS; otherwise the last requested stream, if any, is started.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogHelper.d(TAG, "AudioStreaming Service connected");
            StreamingService.LocalBinder binder = (StreamingService.LocalBinder) service;
            streamingService = binder.getService();
            // The default icon is applied on every connection and replaces any icon set earlier
            // through setNotificationSmallIcon.
            streamingService.setNotificationSmallIcon(R.mipmap.ic_notification);

            if (notificationColor != -1) {
                streamingService.setNotificationColor(notificationColor);
            }

            // If the service is already playing, JavaScript is only told so; the stored stream is
            // not restarted.
            if (streamingService.isStreamPlaying()) {
                notifyStateChange("playing");
            } else {
                // lastStreamUri is only set once play() has been requested
                if (lastStreamUri != null) {
                    streamingService.playStream(lastStreamUri, lastStreamTitle,
                      lastStreamSubtitle, lastStreamImageUri);
                }
            }
            // This runs after streamingService is assigned, because the token is read from the
            // service.
            updateSessionToken();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogHelper.d(TAG, "AudioStreaming service disconnected");
            // Later commands take the log-and-return path, while the stored stream is kept for the
            // next connection.
            streamingService = null;
        }
    };

    @ReactMethod
    public void play(String streamingUri, String title, String subtitle, String imageUri) {
        // Captured before the fields are overwritten so the duplicate check below compares against
        // the earlier request.
        String previousStreamUri = lastStreamUri;
        lastStreamUri = streamingUri;
        lastStreamTitle = title;
        lastStreamSubtitle = subtitle;
        lastStreamImageUri = imageUri;

        // The arguments are already stored, so onServiceConnected starts this stream once the
        // connection arrives.
        if (streamingService == null) {
            LogHelper.w(TAG, "Couldn't play stream. Streaming service connection not found");
            return;
        }

        // Only an exact repeat of a playing stream is skipped. For example, play("a") twice while
        // playing does nothing the second time. Calling play("a") while paused, or play("b"),
        // reaches playStream.
        if (streamingService.isStreamPlaying() && streamingUri.equals(previousStreamUri)) {
            LogHelper.w(TAG, "Skipped play call. Already playing " + lastStreamUri);
            return;
        }

        streamingService.playStream(streamingUri, title, subtitle, imageUri);
    }

    @ReactMethod
    public void pause() {
        // Unlike play, pause, resume and stop are not stored when there is no connection; they are
        // simply lost.
        if (streamingService == null) {
            LogHelper.w(TAG, "Couldn't pause stream. Streaming service connection not found");
            return;
        }

        streamingService.pauseStream();
    }

    @ReactMethod
    public void resume() {
        if (streamingService == null) {
            LogHelper.w(TAG, "Couldn't resume stream. Streaming service connection not found");
            return;
        }

        streamingService.resumeStream();
    }

    @ReactMethod
    public void stop() {
        if (streamingService == null) {
            LogHelper.w(TAG, "Couldn't stop stream. Streaming service connection not found");
            return;
        }

        streamingService.stopStream();
    }

    @ReactMethod
    public void setMetadata(String title, String subtitle, String imageUri) {
        if (streamingService == null) {
            LogHelper.w(TAG, "Couldn't set stream metadata. Streaming service connection not found");
            return;
        }

        streamingService.setStreamMetadata(title, subtitle, imageUri);
    }

    @ReactMethod
    public void setVolume(Float value) {
        if (streamingService == null) {
            LogHelper.w(TAG, "Couldn't set stream volume. Streaming service connection not found");
            return;
        }

        streamingService.setStreamVolume(value);
    }

    @ReactMethod
    public void setNotificationColor(int color) {
        // The color is stored so it can be applied when the service connects, and reapplied after
        // a reconnect.
        notificationColor = color;
        if (streamingService == null) {
            LogHelper.w(TAG, "Couldn't set notification color. Streaming service connection not found");
            return;
        }

        streamingService.setNotificationColor(notificationColor);
    }

    @ReactMethod
    public void setNotificationSmallIcon(int icon) {
        if (streamingService == null) {
            LogHelper.w(TAG, "Couldn't set notification small icon. Streaming service connection not found");
            return;
        }

        streamingService.setNotificationSmallIcon(icon);
    }

    /**
     * Rebuilds the controller only when the service's token differs from the stored one. The
     * callback is first unregistered from the old controller, so state events are not delivered
     * twice. Any failure, such as a null service, is only logged.
     */
    private void updateSessionToken() {
        try {
            MediaSessionCompat.Token freshToken = streamingService.getMediaSessionToken();
            if (mMediaSessionToken == null || !mMediaSessionToken.equals(freshToken)) {
                if (mMediaController != null) {
                    mMediaController.unregisterCallback(mediaControllerCb);
                }
                mMediaSessionToken = freshToken;
                
				mMediaController = new MediaControllerCompat(streamingService,
                        streamingService.getMediaSessionToken());

                mMediaController.registerCallback(mediaControllerCb);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, e, "Failed to update session token");
        }
    }

    /**
     * Turns session playback states into the strings JavaScript receives.
     */
    private MediaControllerCompat.Callback mediaControllerCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            String state;
            switch (playbackState.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    state = "playing";
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    state = "paused";
                    break;
                case PlaybackStateCompat.STATE_BUFFERING:
                    state = "buffering";
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    state = "stopped";
                    // Unbinding also clears the stored stream, so a later connection does not
                    // restart it.
                    unbindService();
                    break;
                case PlaybackStateCompat.STATE_CONNECTING:
                    state = "connecting";
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    state = "error";
                    break;
                default:
                    // Any other session state sends no event.
                    return;
            }
            notifyStateChange(state);
        }

        @Override
        public void onSessionDestroyed() {
            // The service has replaced its session; updateSessionToken picks up the new token and
            // moves this callback to a new controller.
            super.onSessionDestroyed();
            LogHelper.d(TAG, "Session was destroyed, resetting to the new session token");
            updateSessionToken();
        }
    };

    private void unbindService() {
        // Guarded because a STOPPED state can arrive more than once, and unbinding twice would
        // throw.
        if (isBound) {
            reactContext.unbindService(serviceConnection);
            isBound = false;
        }

        lastStreamUri = null;
        lastStreamTitle = null;
        lastStreamSubtitle = null;
        lastStreamImageUri = null;
    }

    private void notifyStateChange(String newState) {
        // A null argument marks a retry. A retry with no pending wait returns, so one that runs
        // after an earlier retry has already sent the event does nothing.
        if (newState == null && !waitingForCatalyst) return;

        // A repeat of the last state is ignored, so "playing" followed by "playing" sends one
        // event. A retry always passes this check.
        if (newState == null || !newState.equals(lastStreamState)) {
            if (newState != null) {
                lastStreamState = newState;
            }

            if (!reactContext.hasActiveCatalystInstance()) {
                // Events cannot be emitted if the catalyst instance is not running.
                // If it's the case, we try again after 500 ms.
                waitingForCatalyst = true;
                // Several states arriving while React is not running each post a retry. The first
                // retry to run sends only the latest state, and the rest stop at the guard above.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyStateChange(null);
                    }
                }, 500);
            } else {
                waitingForCatalyst = false;
                WritableNativeMap params = new WritableNativeMap();
                // lastStreamState is sent rather than newState because a retry passes null.
                params.putString("state", lastStreamState);
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("playbackStateDidChange", params);
            }
        }
    }
}
