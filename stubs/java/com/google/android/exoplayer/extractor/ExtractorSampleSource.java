// Stand-in for ExoPlayer 1.x's ExtractorSampleSource: ExoPlayer 1.x is not served. The source of
// a plain media file or stream.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public final class ExtractorSampleSource extends SampleSource {
    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource) {
        super(uri, dataSource);
    }
}
