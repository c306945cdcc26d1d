// Stand-in for ExoPlayer 1.x's TrackRenderer: ExoPlayer 1.x is not served. A renderer here
// decodes nothing; it holds the source that the player opens on prepare.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }
}
