// Stand-in for ExoPlayer 1.x's HlsSampleSource: ExoPlayer 1.x is not served. The source of an
// HLS stream, opened at its playlist's URI.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public final class HlsSampleSource extends SampleSource {
    public HlsSampleSource(Uri playlistUri, DefaultUriDataSource dataSource) {
        super(playlistUri, dataSource);
    }
}
