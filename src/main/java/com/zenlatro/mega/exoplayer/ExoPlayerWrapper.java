/*
 * Owns one ExoPlayer created with two renderer slots and registers itself as that player's
 * listener, forwarding state changes and errors to each registered Listener. prepare must run
 * before setSurface and setVolume do anything, because it asks the RendererBuilder for the
 * renderers and keeps the video and audio ones as message targets. Backgrounding saves the
 * selected video track and disables it, and foregrounding selects the saved track again. release
 * frees the player and clears the renderer references, so later surface and volume calls are
 * ignored.
 */
package com.zenlatro.mega.exoplayer;

import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps one ExoPlayer whose renderers come from a RendererBuilder: renderer TYPE_VIDEO (0) is the
 * video one and TYPE_AUDIO (1) the audio one. The player's state changes and errors are passed on
 * to the listeners.
 */
public class ExoPlayerWrapper implements ExoPlayer.Listener {

    /**
     * Makes the renderers for one player, indexed by TYPE_VIDEO and TYPE_AUDIO.
     */
    public interface RendererBuilder {
        TrackRenderer[] buildRenderers();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * The player is created with this many slots, and a builder's array is indexed within it by
     * TYPE_VIDEO and TYPE_AUDIO.
     */
    public static final int RENDERER_COUNT = 2;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;

    /**
     * Selecting this index for a renderer turns its track off.
     */
    public static final int TRACK_DISABLED = -1;

    private final RendererBuilder mRendererBuilder;
    private final ExoPlayer mPlayer;
    private final PlayerControl mPlayerControl;
    /**
     * Copy-on-write iteration works over a snapshot, so a listener may add or remove listeners
     * from inside a callback without breaking the loop.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private TrackRenderer mVideoRenderer;
    private TrackRenderer mAudioRenderer;
    private boolean mBackgrounded;
    /**
     * Set when backgrounding begins and read back when it ends.
     */
    private int mVideoTrackToRestore;

    public ExoPlayerWrapper(RendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
        mPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        mPlayer.addListener(this);
        mPlayerControl = new PlayerControl(mPlayer);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public PlayerControl getPlayerControl() {
        return mPlayerControl;
    }

    public void prepare() {
        // A builder returning fewer than two renderers fails here with an index error before the
        // player is prepared.
        TrackRenderer[] renderers = mRendererBuilder.buildRenderers();
        mVideoRenderer = renderers[TYPE_VIDEO];
        mAudioRenderer = renderers[TYPE_AUDIO];
        mPlayer.prepare(renderers);
    }

    /**
     * Has no effect before prepare, when there is no video renderer yet.
     */
    public void setSurface(Surface surface) {
        if (mVideoRenderer != null) {
            // The surface reaches the renderer as a player message, not as a direct call on the
            // renderer.
            mPlayer.sendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
    }

    /**
     * The audio renderer has one volume, the mean of left and right. Has no effect before prepare.
     */
    public void setVolume(float left, float right) {
        if (mAudioRenderer != null) {
            // For example, left 1.0 and right 0.5 send 0.75.
            mPlayer.sendMessage(mAudioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, (left + right) / 2);
        }
    }

    /**
     * Turns the video track off while backgrounded and restores the previously selected one after.
     */
    public void setBackgrounded(boolean backgrounded) {
        // Returning on a repeated value stops a second backgrounding from overwriting the saved
        // track with TRACK_DISABLED.
        if (mBackgrounded == backgrounded) {
            return;
        }
        mBackgrounded = backgrounded;
        if (backgrounded) {
            mVideoTrackToRestore = mPlayer.getSelectedTrack(TYPE_VIDEO);
            mPlayer.setSelectedTrack(TYPE_VIDEO, TRACK_DISABLED);
        } else {
            mPlayer.setSelectedTrack(TYPE_VIDEO, mVideoTrackToRestore);
        }
    }

    public void setSelectedTrack(int type, int index) {
        mPlayer.setSelectedTrack(type, index);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayer.setPlayWhenReady(playWhenReady);
    }

    public void start() {
        mPlayer.setPlayWhenReady(true);
    }

    public boolean isPlaying() {
        // Reports the requested play flag, so it is already true while the player is still
        // buffering after start.
        return mPlayer.getPlayWhenReady();
    }

    public void seekTo(long positionMs) {
        mPlayer.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public void release() {
        // Clearing the references makes setSurface and setVolume no-ops from here on.
        mPlayer.release();
        mVideoRenderer = null;
        mAudioRenderer = null;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // ExoPlayer state constants pass through unchanged, and each listener maps them itself.
        for (Listener listener : mListeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        for (Listener listener : mListeners) {
            listener.onError(e);
        }
    }
}
