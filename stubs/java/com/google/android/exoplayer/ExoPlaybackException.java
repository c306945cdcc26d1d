// Stand-in for ExoPlayer 1.x's ExoPlaybackException: ExoPlayer 1.x is not served.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
