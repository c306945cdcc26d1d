/*
 * Builds the renderer pair for an HLS stream. The playlist url string is parsed into a Uri and
 * read through a DefaultUriDataSource with the given user agent, and one HlsSampleSource feeds
 * both the video and the audio renderer.
 */
package com.zenlatro.mega.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Renderers for an HLS stream given by its playlist url: one HLS source feeds both the video and
 * the audio renderer.
 */
public class HlsRendererBuilder implements ExoPlayerWrapper.RendererBuilder {

    private final Context mContext;
    private final String mUserAgent;
    private final String mUrl;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        mContext = context;
        mUserAgent = userAgent;
        mUrl = url;
    }

    @Override
    public TrackRenderer[] buildRenderers() {
        DefaultUriDataSource dataSource = new DefaultUriDataSource(mContext, mUserAgent);
        // Each build makes a new data source and HLS source, so each prepare starts again from the
        // playlist.
        HlsSampleSource source = new HlsSampleSource(Uri.parse(mUrl), dataSource);
        // Slot order must match TYPE_VIDEO and TYPE_AUDIO, because ExoPlayerWrapper.prepare takes
        // the video and audio renderers from those positions.
        TrackRenderer[] renderers = new TrackRenderer[ExoPlayerWrapper.RENDERER_COUNT];
        renderers[ExoPlayerWrapper.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(source);
        renderers[ExoPlayerWrapper.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(source);
        return renderers;
    }
}
