/*
 * Shows a video on a TextureView and drives an ExoPlayerWrapper through changes of source, pause,
 * mute, background state and connectivity. Every route to playback goes through preparePlayer. It
 * waits until the texture's Surface exists, then creates a player from the current URI when there
 * is none, using an HLS or extractor renderer builder. releasePlayer saves the playback position
 * so the next player seeks back to it. Player states are turned into string labels for the
 * PlaybackStateListener, and the activity's keep-screen-on flag follows whether playback is meant
 * to run.
 */
package com.zenlatro.mega.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.zenlatro.mega.exoplayer.ExoPlayerWrapper;
import com.zenlatro.mega.exoplayer.ExtractorRendererBuilder;
import com.zenlatro.mega.exoplayer.HlsRendererBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.Util;

public class VideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = VideoView.class.getSimpleName();
    /**
     * Position that play and the buffering timeout both seek to before playback goes on.
     */
    private static final int LIVE_STREAM_POS = 999999;

    /**
     * Labels passed to PlaybackStateListener, one for each ExoPlayer state that onStateChanged
     * maps.
     */
    public static final String STATE_IDLE = "idle";
    public static final String STATE_PREPARING = "preparing";
    public static final String STATE_BUFFERING = "buffering";
    public static final String STATE_READY = "ready";
    public static final String STATE_ENDED = "ended";

    /**
     * Starts true, so the first setConnectionAvailable(true) does nothing; only a change from the
     * stored value acts.
     */
    private boolean mIsConnectionAvailable = true;

    public interface SurfaceListener {
        void onSurfaceAvailable(VideoView v, Surface surface);
    }

    public interface PlaybackStateListener {
        void onPlaybackStateChanged(VideoView v, String state);
    }

    private final PlaybackStateListener mStateListener;
    private SurfaceListener mSurfaceListener;
    private Uri mSourceUri;
    private boolean mPaused;
    private boolean mMuted;
    /**
     * Set when a player is created and cleared after its prepare call, so prepare runs once per
     * player instance.
     */
    private boolean mPlayerNeedsPrepare;
    /**
     * Set when preparePlayer ran before a surface existed; onSurfaceTextureAvailable clears it and
     * runs preparePlayer again.
     */
    private boolean mWaitingForSurfaceToPrepare;
    private ExoPlayerWrapper mPlayer;
    private Surface mSurface;
    /**
     * Saved by releasePlayer and used as the seek target of the next player; setSource resets it
     * to 0 for a new URI.
     */
    private long mPlayerPosition;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, and the
     * buffering timeout runs there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Kept so that a later state report can cancel the pending buffering timeout.
     */
    private Runnable mBufferingWorkaround;

    public VideoView(Context ctx, PlaybackStateListener listener) {
        super(ctx);
        mStateListener = listener;
        // The view listens to its own texture, so surface creation and destruction drive player
        // setup.
        setSurfaceTextureListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Activity activity = getActivity();
        if(activity != null) {
            // Paints the activity's decor view black while this view is attached.
            activity.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        }
    }

    public void setSurfaceListener(SurfaceListener listener) {
        mSurfaceListener = listener;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public void setSource(Uri uri) {
        // A different source gets a new player, started from its beginning; no source gets none.
        if(uri == null || !uri.equals(mSourceUri)) {
            releasePlayer();
            mPlayerPosition = 0;
        }
        // With the same URI the player and its position are kept, and preparePlayer only applies
        // surface, play state and mute again.
        mSourceUri = uri;
        preparePlayer();
    }

    public void pause() {
        // The flag is stored even without a player, so a later preparePlayer creates the player
        // with playWhenReady false.
        mPaused = true;
        if(mPlayer != null) {
            mPlayer.getPlayerControl().pause();
            releaseWakeLock();
        }
    }

    public void play() {
        mPaused = false;
        if(mPlayer != null) {
            // Each play seeks to LIVE_STREAM_POS before starting, so playback does not resume from
            // where pause stopped it.
            mPlayer.getPlayerControl().seekTo(LIVE_STREAM_POS);
            mPlayer.getPlayerControl().start();
            acquireWakeLock();
        }
    }

    public void mute() {
        mMuted = true;
        updateMuteState();
    }

    public void unmute() {
        mMuted = false;
        updateMuteState();
    }

    public void setConnectionAvailable(boolean value) {
        // Losing the connection releases the player and saves its position. A restored connection
        // rebuilds a player only when none is left.
        if(value != mIsConnectionAvailable) {
            mIsConnectionAvailable = value;

            if(mIsConnectionAvailable) {
                if(mPlayer == null) {
                    Log.d(TAG, "Connection is back, preparing player");
                    preparePlayer();
                }
            } else {
                Log.d(TAG, "Releasing player due to connection lost");
                releasePlayer();
            }
        }
    }

    public void setBackgrounded(boolean backgrounded) {
        // A paused view drops its player entirely when backgrounded. A playing view keeps its
        // player, which is told it is in the background. On return, a dropped player is rebuilt at
        // the saved position by preparePlayer.
        if(backgrounded) {
            if(mPaused) {
                releasePlayer();
            } else if (mPlayer != null) {
                mPlayer.setBackgrounded(true);
                releaseWakeLock();
            }
        } else {
            if(mPlayer == null) {
                preparePlayer();
            } else {
                mPlayer.setBackgrounded(false);
                acquireWakeLock();
            }
        }
    }

    public void destroy() {
        Log.d(TAG, "Destroying VideoView: " + this.toString());
        releasePlayer();
    }

    /**
     * Can be called repeatedly. Surface, playWhenReady, the screen flag and mute are applied again
     * each time, and creation and prepare happen only when needed.
     */
    private void preparePlayer() {
        Log.d(TAG, "Preparing player");
        if(mSurface == null) {
            Log.w(TAG, "There is no surface yet");
            mWaitingForSurfaceToPrepare = true;
        } else {
            createPlayerIfNeeded();
            // With no source yet there is no player to set up.
            if(mPlayer == null) {
                return;
            }

            if(mPlayerNeedsPrepare) {
                mPlayer.prepare();
                mPlayerNeedsPrepare = false;
            }

            mPlayer.setSurface(mSurface);
            mPlayer.setPlayWhenReady(!mPaused);

            if(mPaused) {
                releaseWakeLock();
            } else {
                acquireWakeLock();
            }

            updateMuteState();
        }
    }

    private void createPlayerIfNeeded() {
        // Returns with mPlayer still null when no source is set, and preparePlayer then stops
        // early.
        if(mPlayer == null) {
            if(mSourceUri == null) {
                Log.w(TAG, "Source URI must be set before in order to create the player instance");
            } else {
                String userAgent = Util.getUserAgent(getContext(), "VideoPlayer");
                ExoPlayerWrapper.RendererBuilder builder;

                // A URI whose path ends in "m3u8" goes to HLS, also with a query or fragment after
                // the extension.
                if (mSourceUri.getPath() != null && mSourceUri.getPath().endsWith("m3u8")) {
                    builder = new HlsRendererBuilder(getContext(), userAgent, mSourceUri.toString());
                } else {
                    builder = new ExtractorRendererBuilder(getContext(), userAgent, mSourceUri);
                }

                mPlayer = new ExoPlayerWrapper(builder);
                mPlayer.addListener(mPlaybackStateListener);
                // The seek happens before prepare, so a rebuilt player starts at the saved
                // position; for a new source that position is 0.
                mPlayer.seekTo(mPlayerPosition);
                mPlayerNeedsPrepare = true;
            }
        }
    }

    private void releasePlayer() {
        if(mPlayer != null) {
            // The position is read before release, since the player is unusable afterwards.
            // Removing the listener first keeps the released player's later state reports away
            // from this view.
            mPlayerPosition = mPlayer.getCurrentPosition();
            mPlayer.removeListener(mPlaybackStateListener);
            mPlayer.release();
            mPlayer = null;
            releaseWakeLock();
        }
    }

    private void releaseWakeLock() {
        // Uses the window's keep-screen-on flag rather than a PowerManager lock; nothing happens
        // when there is no current activity.
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void acquireWakeLock() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void updateMuteState() {
        // Without a player the wish stays in mMuted, and preparePlayer applies it once a player
        // exists.
        if(mPlayer == null) {
            Log.w(TAG, "Trying to set mute state without a player created");
        } else {
            // Muting disables the audio renderer's track; unmuting selects its first one
            if(mMuted) {
                mPlayer.setSelectedTrack(ExoPlayerWrapper.TYPE_AUDIO, ExoPlayerWrapper.TRACK_DISABLED);
            } else {
                mPlayer.setSelectedTrack(ExoPlayerWrapper.TYPE_AUDIO, 0);
            }
        }
    }

    private Activity getActivity(){
        // Assumes the view's context is a ThemedReactContext, as the manager creates it; any other
        // context throws ClassCastException. The activity may be null, and callers check for it.
        ThemedReactContext context = (ThemedReactContext) getContext();
        return context.getCurrentActivity();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(TAG, "Surface texture available");
        mSurface = new Surface(surfaceTexture);

        // The surface listener hears of every new Surface, before the player is set up on it.
        if(mSurfaceListener != null) {
            mSurfaceListener.onSurfaceAvailable(this, mSurface);
        }

        if(mWaitingForSurfaceToPrepare) {
            mWaitingForSurfaceToPrepare = false;
            preparePlayer();
        } else if(mPlayer != null) {
            // A player that outlived the previous surface renders to the new one.
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player lets go of the surface, which is released; returning true lets the view
        // release the texture.
        if(mPlayer != null) {
            mPlayer.setSurface(null);
        }
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Only onStateChanged acts; errors and video size changes are ignored.
     */
    private ExoPlayerWrapper.Listener mPlaybackStateListener = new ExoPlayerWrapper.Listener() {
        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unAppliedRotationDegrees, float pixelWidthHeightRatio) {
        }

        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            String newLabel;

            // An unknown state returns before the listener is notified or the timer is touched.
            switch (playbackState) {
                case ExoPlayer.STATE_BUFFERING:
                    newLabel = STATE_BUFFERING;
                    break;
                case ExoPlayer.STATE_ENDED:
                    newLabel = STATE_ENDED;
                    break;
                case ExoPlayer.STATE_IDLE:
                    newLabel = STATE_IDLE;
                    break;
                case ExoPlayer.STATE_PREPARING:
                    newLabel = STATE_PREPARING;
                    break;
                case ExoPlayer.STATE_READY:
                    newLabel = STATE_READY;
                    break;
                default:
                    return;
            }

            mStateListener.onPlaybackStateChanged(VideoView.this, newLabel);

            // If buffering lasts too long, seek to the live position
            if(newLabel.equals(STATE_BUFFERING)) {
                // Each buffering report replaces the pending timer, so the 5000 ms count restarts,
                // and any other state cancels it. For example, buffering at 0 s and again at 3 s
                // gives a seek at 8 s unless another state arrives first.
                mHandler.removeCallbacks(mBufferingWorkaround);
                mBufferingWorkaround = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Buffering is hang...seek to now");
                        if(mPlayer != null) {
                            mPlayer.seekTo(LIVE_STREAM_POS);
                        }
                    }
                };
                mHandler.postDelayed(mBufferingWorkaround, 5000);
            } else {
                mHandler.removeCallbacks(mBufferingWorkaround);
            }
        }

    };
}
