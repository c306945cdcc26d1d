/*
 * Builds the renderer pair for a plain media file or stream uri. A DefaultUriDataSource with the
 * given user agent reads the uri, one ExtractorSampleSource demuxes it, and the video and audio
 * renderers both pull their tracks from that same source.
 */
package com.zenlatro.mega.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Renderers for a plain media file or stream: one extractor source feeds both the video and the
 * audio renderer.
 */
public class ExtractorRendererBuilder implements ExoPlayerWrapper.RendererBuilder {

    private final Context mContext;
    private final String mUserAgent;
    private final Uri mUri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        mContext = context;
        mUserAgent = userAgent;
        mUri = uri;
    }

    @Override
    public TrackRenderer[] buildRenderers() {
        // A new data source and sample source are made on each call, so each prepare reads the uri
        // from the start.
        DefaultUriDataSource dataSource = new DefaultUriDataSource(mContext, mUserAgent);
        ExtractorSampleSource source = new ExtractorSampleSource(mUri, dataSource);
        // Array size and slot order follow ExoPlayerWrapper's constants, because prepare reads the
        // renderers back by those indexes.
        TrackRenderer[] renderers = new TrackRenderer[ExoPlayerWrapper.RENDERER_COUNT];
        renderers[ExoPlayerWrapper.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(source);
        renderers[ExoPlayerWrapper.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(source);
        return renderers;
    }
}
