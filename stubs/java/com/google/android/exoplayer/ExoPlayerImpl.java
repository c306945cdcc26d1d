// Stand-in for ExoPlayer 1.x's ExoPlayerImpl: ExoPlayer 1.x is not served. Its renderers decode
// nothing: prepare opens the renderers' sources on a background thread and the player goes
// PREPARING, then BUFFERING and READY once they opened (and stays READY), or reports an error and
// goes back to IDLE. Listeners hear it on the thread that made the player.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {
    private final Handler handler;
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final int[] selectedTracks;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long positionMs;
    private boolean released;

    ExoPlayerImpl(int rendererCount) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        selectedTracks = new int[rendererCount];
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        final Set<SampleSource> sources = new LinkedHashSet<>();
        for (TrackRenderer renderer : renderers) {
            sources.add(renderer.source);
        }
        setState(STATE_PREPARING);
        new Thread(() -> {
            try {
                for (SampleSource source : sources) {
                    source.prepare();
                }
                handler.post(() -> {
                    if (!released) {
                        setState(STATE_BUFFERING);
                        setState(STATE_READY);
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (!released) {
                        playbackState = STATE_IDLE;
                        for (Listener listener : listeners) {
                            listener.onPlayerError(new ExoPlaybackException(e));
                        }
                    }
                });
            }
        }, "ExoPlayerImpl:Prepare").start();
    }

    private void setState(int state) {
        playbackState = state;
        handler.post(() -> {
            if (!released) {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    /**
     * Only stores the flag and tells no listener, whereas ExoPlayer 1.x calls onPlayerStateChanged
     * when the flag changes.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    /**
     * Stays at the last seek position, while ExoPlayer 1.x's position advances during playback.
     */
    @Override
    public long getCurrentPosition() {
        return positionMs;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    /**
     * Calls the target at once on the caller's thread, whereas ExoPlayer 1.x delivers messages on
     * its playback thread.
     */
    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void release() {
        released = true;
        playbackState = STATE_IDLE;
    }
}
