// Stand-in for Connect SDK's CastService, the "Chromecast" service: Connect SDK is not served. It
// keeps what the cast device does: the web app it runs, the media it has and whether it plays.
package com.connectsdk.service;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.sessions.LaunchSession;
import com.connectsdk.service.sessions.WebAppSession;

public class CastService extends DeviceService implements MediaPlayer, MediaControl, WebAppLauncher {
    private String mWebAppId;
    private LaunchSession mLaunchSession;
    private MediaInfo mMediaInfo;
    private boolean mPlaying;

    public CastService() {
        super("Chromecast");
    }

    /**
     * Only records the id and reports success at once with an empty session; no receiver app is
     * launched on a device, unlike Connect SDK.
     */
    @Override
    public void launchWebApp(String webAppId, WebAppSession.LaunchListener listener) {
        mWebAppId = webAppId;
        listener.onSuccess(new WebAppSession());
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        mMediaInfo = mediaInfo;
        mPlaying = true;
        mLaunchSession = new LaunchSession();
        listener.onSuccess(new MediaLaunchObject(mLaunchSession, this));
    }

    @Override
    public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
        if (launchSession != null && launchSession == mLaunchSession) {
            mLaunchSession = null;
            mMediaInfo = null;
            mPlaying = false;
        }
        respond(listener);
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        // Unlike a real device, nothing is sent anywhere; the flag only turns true if media was
        // loaded earlier.
        mPlaying = mMediaInfo != null;
        respond(listener);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        mPlaying = false;
        respond(listener);
    }

    private static void respond(ResponseListener<Object> listener) {
        if (listener != null) {
            listener.onSuccess(null);
        }
    }

    public String getWebAppId() {
        return mWebAppId;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public boolean isPlaying() {
        return mPlaying;
    }
}
