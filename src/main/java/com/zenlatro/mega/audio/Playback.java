package com.zenlatro.mega.audio;

/**
 * A player that StreamingService drives. Its state holds PlaybackStateCompat values.
 */
public interface Playback {

    void start();

    void stop(boolean notifyListeners);

    void setState(int state);

    int getState();

    boolean isPlaying();

    boolean isPaused();

    boolean isBuffering();

    /**
     * Plays the given uri; null plays the last one again.
     */
    void play(String uri);

    void pause();

    void setVolume(Float volume);

    void setCallback(Callback callback);

    interface Callback {
        void onPlaybackStatusChanged(int state);

        void onError(String error);
    }
}
