/*
 * Checks under Robolectric what starting MainApplication sets up. The analytics library gets the
 * application as its context, along with customer, publisher and update settings. The React Native
 * host's instance manager exposes the AudioPlayer, AudioRecorderManager, ConnectSDKLib and
 * VideoViewUtil modules and the VideoView view manager.
 */
package com.zenlatro.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.comscore.analytics.comScore;
import com.facebook.react.ReactInstanceManager;
import com.zenlatro.mega.audio.AudioPlayer;
import com.zenlatro.mega.audio.AudioRecorderManager;
import com.zenlatro.mega.audio.ConnectSDKLib;
import com.zenlatro.mega.video.VideoViewManager;
import com.zenlatro.mega.video.VideoViewUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startHandsSettingsToComScoreAndHostFindsTheMediaModules() {
        // Robolectric has already created and started the manifest's application before the test
        // body runs.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, comScore.getAppContext());
        assertEquals("YOUR_COMSCORE_C2", comScore.getCustomerC2());
        assertEquals("YOUR_COMSCORE_PUBLISHER_SECRET", comScore.getPublisherSecret());
        // The interval is 300, and auto update is not limited to the foreground.
        assertEquals(300, comScore.getAutoUpdateInterval());
        assertFalse(comScore.isAutoUpdateInForegroundOnly());

        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        // The native module lookups below need the React context, which this call creates.
        manager.createReactContextInBackground();
        assertTrue(manager.getNativeModule("AudioPlayer") instanceof AudioPlayer);
        assertTrue(manager.getNativeModule("AudioRecorderManager") instanceof AudioRecorderManager);
        assertTrue(manager.getNativeModule("ConnectSDKLib") instanceof ConnectSDKLib);
        VideoViewUtil util = (VideoViewUtil) manager.getNativeModule("VideoViewUtil");
        // The value is read from the module's exported constants map, the one the JS side
        // receives.
        assertEquals(true, util.getConstants().get("supportFitWithCropping"));
        assertTrue(manager.createViewManager("VideoView") instanceof VideoViewManager);
    }
}
