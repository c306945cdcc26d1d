/*
 * React Native module named VideoViewUtil whose only constant, supportFitWithCropping, is true on
 * API level 21 (Lollipop) and later.
 */
package com.zenlatro.mega.video;

import android.app.Activity;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class VideoViewUtil extends ReactContextBaseJavaModule {
    public static final String CLASS_NAME = "VideoViewUtil";
    public static final String SUPPORT_FIT_WITH_CROPPING = "supportFitWithCropping";

    public VideoViewUtil(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return CLASS_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // The check uses the device's running API level, read when getConstants is called.
        boolean supportFitWithCropping = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        constants.put(SUPPORT_FIT_WITH_CROPPING, (supportFitWithCropping));
        return constants;
    }

    public Activity getActivity() {
        // Makes the base module's current activity public; it can be null when no activity is
        // attached.
        return getCurrentActivity();
    }
}
