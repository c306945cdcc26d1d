// Stand-in for ExoPlayer 1.x's ExoPlayer interface: ExoPlayer 1.x is not served.
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    final class Factory {
        private Factory() {
        }

        /**
         * Takes only a renderer count, as ExoPlayer 1.x's factory does, but that one also fills in
         * default buffering thresholds, which this player never uses.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    /** A target of sendMessage. */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message);
    }

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    long getCurrentPosition();

    int getPlaybackState();

    void setSelectedTrack(int rendererIndex, int trackIndex);

    int getSelectedTrack(int rendererIndex);

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void addListener(Listener listener);

    void release();
}
