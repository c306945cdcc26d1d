/*
 * Registers the app's own media modules with React Native: the streaming audio player, the audio
 * recorder, the Connect SDK module and the video utility, plus the video view manager. React may
 * call createNativeModules and createViewManagers in either order. Both calls go through
 * createVideoUtilIfNotExists, so a single VideoViewUtil instance is created and then reused.
 */
package com.zenlatro.mega;

import com.zenlatro.mega.audio.AudioPlayer;
import com.zenlatro.mega.audio.AudioRecorderManager;
import com.zenlatro.mega.audio.ConnectSDKLib;
import com.zenlatro.mega.video.VideoViewManager;
import com.zenlatro.mega.video.VideoViewUtil;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MediaPlayerPackage implements ReactPackage {
    /**
     * Created lazily by whichever of the two factory methods runs first.
     */
    VideoViewUtil videoViewUtil;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        createVideoUtilIfNotExists(reactContext);

        return Arrays.<NativeModule>asList(
                videoViewUtil,
                new AudioPlayer(reactContext),
                new AudioRecorderManager(reactContext),
                new ConnectSDKLib(reactContext)
        );
    }

    @Override
	
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // No JavaScript modules are supplied by this package.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        createVideoUtilIfNotExists(reactContext);

        return Arrays.<ViewManager>asList(
                new VideoViewManager(reactContext)
        );
    }

    private void createVideoUtilIfNotExists(ReactApplicationContext reactContext) {
        // After the first call, later calls keep the existing instance even if a different context
        // is passed.
        if (videoViewUtil == null) {
            videoViewUtil = new VideoViewUtil(reactContext);
        }
    }
}
