package com.zenlatro.mega.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;

import com.zenlatro.mega.audio.utils.LogHelper;
import com.zenlatro.mega.exoplayer.ExoPlayerWrapper;
import com.zenlatro.mega.exoplayer.ExtractorRendererBuilder;
import com.zenlatro.mega.exoplayer.HlsRendererBuilder;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.Util;

/**
 * Local ExoPlayer playback driven by audio focus. mState holds PlaybackStateCompat values, which
 * are reported through mCallback.
 */
public class ExoPlayback implements Playback, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = LogHelper.makeLogTag(ExoPlayback.class);

    // The volume we set the media player to when we lose audio focus, but are allowed to reduce
    // the volume instead of stopping playback.
    private float mVolumeDuck = 0.2f;

    // The volume we set the media player when we have audio focus.
    private float mVolumeNormal = 1.0f;

    // Indicates that we've lost audio focus for a sufficiently long time that we should release all
    // resources. We will wait for an explicit command to actually start playing.
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;

    // Indicates we only temporarily lost audio focus, but can duck (not play at full volume)
    // As such, we do not release the resources, only suspend playback.
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;

    // Indicates we have full audio focus.
    private static final int AUDIO_FOCUSED  = 2;


    private ExoPlayerWrapper mMediaPlayer;
    private final StreamingService mService;
    private final AudioManager mAudioManager;
    private int mState;
    private boolean mPlayOnFocusGain;
    private Playback.Callback mCallback;
    /**
     * Ensures register and unregister each happen once. Unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private volatile boolean mAudioNoisyReceiverRegistered;
    private String mLatestMediaPath;
    private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;

    private final WifiManager.WifiLock mWifiLock;

    private final IntentFilter mAudioNoisyIntentFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private final BroadcastReceiver mAudioNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Pauses on ACTION_AUDIO_BECOMING_NOISY, but only while playing.
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        LogHelper.d(TAG, "Headphones disconnected");
                        if (isPlaying()) {
                            pause();
                        }
                    }
                }
            };

    private ExoPlayerWrapper.Listener mPlaybackStateListener = new ExoPlayerWrapper.Listener() {
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            LogHelper.d(TAG, "ExoPlayer state received=", playbackState);

            switch (playbackState) {
                case ExoPlayer.STATE_IDLE:
                    mState = PlaybackStateCompat.STATE_NONE;
                    break;
                // READY maps to STATE_PLAYING whatever playWhenReady is.
                case ExoPlayer.STATE_READY:
                    mState = PlaybackStateCompat.STATE_PLAYING;
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    mState = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case ExoPlayer.STATE_ENDED:
                    mState = PlaybackStateCompat.STATE_STOPPED;
                    break;
                case ExoPlayer.STATE_PREPARING:
                    mState = PlaybackStateCompat.STATE_CONNECTING;
                    break;
                default:
                    // Unknown ExoPlayer states leave mState and listeners untouched.
                    return;
            }

            notifyStateChange(mState);
        }

        @Override
        public void onError(Exception e) {
            // ERROR is not BUFFERING, so notifyStateChange also cancels the pending buffering
            // seek.
            mState = PlaybackStateCompat.STATE_ERROR;
            notifyStateChange(mState);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        }
    };

    private static final int LIVE_STREAM_POS = 999999;
    /**
     * Bound to the Looper of the thread that constructs this object.
     */
    private final Handler mHandler = new Handler();
    private Runnable mBufferingWorkaround;

    public ExoPlayback(StreamingService service) {
        LogHelper.d(TAG, "Creating ExoPlayback...");
        this.mService = service;
        mAudioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        WifiManager wifiManager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
        this.mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop(boolean notifyListeners) {
        // Listeners hear STOPPED before focus, the receiver and the player are released.
        mState = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
        // Give up Audio focus
        giveUpAudioFocus();
        unregisterAudioNoisyReceiver();

        // Leave the foreground state and release the player
        relaxResources();

        // relaxResources normally releases the lock already. The isHeld check avoids releasing an
        // unheld reference-counted WifiLock, which throws.
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    @Override
    public void setState(int state) {
        mState = state;
    }

    @Override
    public int  getState() {
        return mState;
    }

    @Override
    public boolean isPlaying() {
        return mState == PlaybackStateCompat.STATE_PLAYING;
    }

    @Override
    public boolean isPaused() {
        return mState == PlaybackStateCompat.STATE_PAUSED;
    }

    @Override
    public boolean isBuffering() {
        return mState == PlaybackStateCompat.STATE_BUFFERING;
    }

    @Override
    public void play(String uri) {
        LogHelper.d(TAG, "Play | uri: " + uri);

        // A null uri replays the last path. If there is no last path, no player is created.
        if (null == uri) {
            uri = mLatestMediaPath;
        }

        // Set before focus and player creation so that configMediaPlayerState, called from
        // createMediaPlayerIfNeeded, starts the new player. If focus is refused, the flag stays
        // true and a later AUDIOFOCUS_GAIN starts playback.
        mPlayOnFocusGain = true;
        tryToGetAudioFocus();
        registerAudioNoisyReceiver();

        // When paused, the teardown is skipped. pause has already released the player, so a new
        // one is built for mLatestMediaPath.
        if (mState != PlaybackStateCompat.STATE_PAUSED) {
            // Close everything first
            mState = PlaybackStateCompat.STATE_STOPPED;
            relaxResources();
        }
        // Set the uri to be played
        try {
            // Must be set before createMediaPlayerIfNeeded, which reads it.
            mLatestMediaPath = uri;
            createMediaPlayerIfNeeded();

            // The lock is reference-counted and released once, so a resume from paused, which
            // skips relaxResources, does not take it again.
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }

        } catch (Exception ex) {
            // Any failure while building the player or acquiring the lock is reported through
            // onError with the exception message.
            LogHelper.e(TAG, ex, "Exception playing song");
            if (null != mCallback) {
                mCallback.onError(ex.getMessage());
            }
        }
    }

    @Override
    public void pause() {

        // Pausing releases the player instead of halting it, whether it is preparing, buffering or
        // ready, so nothing plays on and the next play re-creates and re-prepares the stream.
        releaseMediaPlayer();

        // STATE_PAUSED is set and reported even when nothing was playing.
        mState = PlaybackStateCompat.STATE_PAUSED;
        if (null != mCallback) {
            mCallback.onPlaybackStatusChanged(mState);
        }
        unregisterAudioNoisyReceiver();
    }

    @Override
    public void setVolume(Float volume) {
        if (null != mMediaPlayer) {
            mMediaPlayer.setVolume(volume, volume);
            // Stored as the normal level, so configMediaPlayerState reapplies it after ducking and
            // on every newly created player. With no player, the value is dropped.
            mVolumeNormal = volume;
        }
    }

    @Override
    public void setCallback(Playback.Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        LogHelper.d(TAG, "onAudioFocusChange. focusChange=", focusChange);

        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mAudioFocus = AUDIO_FOCUSED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

            // A ducking loss keeps playback going at mVolumeDuck. mPlayOnFocusGain is true only
            // for AUDIOFOCUS_LOSS_TRANSIENT while playing, so configMediaPlayerState pauses on a
            // transient loss and stops on a permanent one, and a stream the user paused stays
            // paused on gain.
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            mAudioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;
            // If we are playing, we need to reset media player by calling configMediaPlayerState
            // with mAudioFocus properly set.
            mPlayOnFocusGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && isPlaying();
        } else {
            // Unsupported values still fall through to configMediaPlayerState, using the previous
            // focus state.
            LogHelper.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: ", focusChange);
        }

        configMediaPlayerState();
    }

    /**
     * Try to get the system audio focus.
     */
    private void tryToGetAudioFocus() {
        LogHelper.d(TAG, "Try to get audio focus");
        // The request is skipped when focus is already held. A refused request leaves mAudioFocus
        // unchanged.
        if (mAudioFocus != AUDIO_FOCUSED) {
            int result =
                    mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AUDIO_FOCUSED;
            }
        }
    }

    /**
     * Called when we don't need to hold audio focus anymore. Gives up Audio Focus.
     */
    private void giveUpAudioFocus() {
        LogHelper.d(TAG, "Give up audio focus");
        // Abandoned also while ducked or after a transient loss, when the request is still in
        // place. mAudioFocus is reset only when the abandon request is granted.
        if (mAudioManager.abandonAudioFocus(this)
            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Reconfigures MediaPlayer according to audio focus settings and
     * starts/restarts it. This method starts/restarts the MediaPlayer
     * respecting the current audio focus state. So if we have focus, it will
     * play normally; if we don't have focus, it will either leave the player stopped.
     */
    private void configMediaPlayerState() {

        LogHelper.d(TAG, "configMediaPlayerState. mAudioFocus=", mAudioFocus);

        // Acts only in STATE_PLAYING. Any other state is left as it is.
        if (mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            // If we don't have audio focus and can't duck, pause when the loss is transient,
            // otherwise stop playback.
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                if (mPlayOnFocusGain) {
                    pause();
                } else {
                    stop(true);
                }
            }
        } else { // we have audio focus:
            if (mAudioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(mVolumeDuck, mVolumeDuck); // we'll be relatively quiet
                }
            } else {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(mVolumeNormal, mVolumeNormal); // we can be loud again
                }
            }
            // If we were playing when we lost focus, we need to resume playing.
            if (mPlayOnFocusGain) {
                if (mMediaPlayer == null && isPaused()) {
                    // The transient loss paused, which released the player: the last stream is
                    // played again.
                    play(null);
                } else if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                    LogHelper.d(TAG, "configMediaPlayerState startMediaPlayer");
                    mMediaPlayer.start();
                }
                // Cleared even when there was nothing to start, so a later gain will not start
                // one.
                mPlayOnFocusGain = false;
            }
        }
    }

    private void createMediaPlayerIfNeeded() {

        LogHelper.d(TAG, "createMediaPlayerIfNeeded. needed? ",
            mMediaPlayer == null);

        // An existing player is reused. With no path, nothing is built and mMediaPlayer stays
        // null.
        if (mMediaPlayer == null && null != mLatestMediaPath) {

            String userAgent = Util.getUserAgent(mService, "AudioPlayer");
            Uri uri = Uri.parse(mLatestMediaPath);
            ExoPlayerWrapper.RendererBuilder rendererBuilder;

            // Matches on the path's ending, so ".../live.m3u8" and ".../live.m3u8?token=x" both go
            // to HLS.
            if (uri.getPath() != null && uri.getPath().endsWith("m3u8")) {
                rendererBuilder = new HlsRendererBuilder(mService, userAgent, uri.toString());
            } else {
                rendererBuilder = new ExtractorRendererBuilder(mService, userAgent, uri);
            }

            mMediaPlayer = new ExoPlayerWrapper(rendererBuilder);
            mMediaPlayer.addListener(mPlaybackStateListener);
            // Created paused. Only start() in configMediaPlayerState begins playback, and only
            // when focus is held and mPlayOnFocusGain is set.
            mMediaPlayer.setPlayWhenReady(false);
            mMediaPlayer.prepare();

            configMediaPlayerState();
        }
    }

    /**
        * Releases resources used by the service for playback. This includes the "foreground service"
        * status and notification, the wifi lock and the MediaPlayer.
        */
    private void relaxResources() {

        LogHelper.d(TAG, "relaxResources");

        // stop being a foreground service
        mService.stopForeground(true);

        // stop and release the Media Player, if it's available
        releaseMediaPlayer();

        // we can also release the Wifi lock, if we're holding it
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void registerAudioNoisyReceiver() {
        if (!mAudioNoisyReceiverRegistered) {
            mService.registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            mService.unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    private void notifyStateChange(int state) {

        if (null != mCallback) {
            mCallback.onPlaybackStatusChanged(state);
        }

        // If buffering lasts too long, seek to the live position to recover.
        if (state == PlaybackStateCompat.STATE_BUFFERING) {
            // Each BUFFERING report replaces the pending check with a new one that seeks to
            // LIVE_STREAM_POS after 5000 ms. Any other state cancels it.
            mHandler.removeCallbacks(mBufferingWorkaround);
            mBufferingWorkaround = new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "Buffering is hang...seek to now");
                    if (mMediaPlayer != null) {
                        mMediaPlayer.seekTo(LIVE_STREAM_POS);
                    }
                }
            };
            mHandler.postDelayed(mBufferingWorkaround, 5000);
        } else {
            mHandler.removeCallbacks(mBufferingWorkaround);
        }
    }
}
