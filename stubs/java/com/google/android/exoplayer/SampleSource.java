// Stand-in for ExoPlayer 1.x's SampleSource: ExoPlayer 1.x is not served. A source here reads and
// decodes nothing: preparing it opens its URI through its data source and closes it again.
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;

public abstract class SampleSource {
    private final Uri uri;
    private final DefaultUriDataSource dataSource;

    protected SampleSource(Uri uri, DefaultUriDataSource dataSource) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    void prepare() throws IOException {
        dataSource.open(uri);
        dataSource.close();
    }
}
