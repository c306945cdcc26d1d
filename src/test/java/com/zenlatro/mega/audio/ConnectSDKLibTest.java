/*
 * Tests the ConnectSDKLib React module against two Cast devices that setUp hands to
 * DiscoveryManager, recording JS events as argument arrays in events. getDevices answers through a
 * callback with name and ip maps in discovery order. selectDevice, keyed by ip, launches a web app
 * on that device only and emits chromeCastButton. castVideo loads media and emits chromeCastPlay.
 * play, pause and close act on the selected device's CastService, whose web app, media and playing
 * flag the assertions read back directly.
 */
package com.zenlatro.mega.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.CastService;
import com.facebook.react.ReactInstanceManager;
import com.zenlatro.mega.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConnectSDKLibTest {
    private final List<Object[]> events = new ArrayList<>();
    /**
     * The services are fields so the assertions can inspect each device's cast state without going
     * through the module.
     */
    private final CastService tvCast = new CastService();
    private final CastService kitchenCast = new CastService();
    private final ConnectableDevice tv = new ConnectableDevice("127.0.0.1", "Living room", tvCast);
    private final ConnectableDevice kitchen = new ConnectableDevice("127.0.0.2", "Kitchen", kitchenCast);
    private ConnectSDKLib lib;

    @Before
    public void setUp() {
        // MainApplication.onCreate has started discovery; the network tells it of two devices.
        ReactInstanceManager m = ((MainApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        m.createReactContextInBackground();
        m.getCurrentReactContext().initializeWithInstance((module, method, args) -> events.add(args));
        DiscoveryManager.getInstance().addDevice(tv);
        DiscoveryManager.getInstance().addDevice(kitchen);
        lib = (ConnectSDKLib) m.getNativeModule("ConnectSDKLib");
        lib.start();
    }

    /**
     * The shared media for the cast tests. The assertions read the first argument back as the
     * media url and the third as its title.
     */
    private void castNews() {
        lib.castVideo("http://127.0.0.1/news.m3u8", "http://127.0.0.1/news.png", "News", "Evening news",
                "application/x-mpegURL");
    }

    @Test
    public void listsSelectsCastsControlsAndCloses() {
        List<Object[]> answers = new ArrayList<>();
        // Each callback call appends its argument array. The first argument is expected to be null
        // and the second the device list, in the order the devices were added.
        lib.getDevices(answers::add);
        assertNull(answers.get(0)[0]);
        assertEquals(Arrays.asList(Map.of("name", "Living room", "ip", "127.0.0.1"),
                Map.of("name", "Kitchen", "ip", "127.0.0.2")), answers.get(0)[1]);

        // Selecting the kitchen emits event 0 and launches the web app only there; the living
        // room's service keeps a null id.
        lib.selectDevice("127.0.0.2");
        assertEquals("chromeCastButton", events.get(0)[0]);
        assertEquals(Map.of("status", "enable"), events.get(0)[1]);
        assertEquals("YOUR_CAST_APP_ID", kitchenCast.getWebAppId());
        assertNull(tvCast.getWebAppId());

        // The cast goes to the selected device, emits event 1 and starts playback there.
        castNews();
        assertEquals("chromeCastPlay", events.get(1)[0]);
        assertEquals("http://127.0.0.1/news.m3u8", kitchenCast.getMediaInfo().getUrl());
        assertEquals("News", kitchenCast.getMediaInfo().getTitle());
        assertTrue(kitchenCast.isPlaying());
        lib.pause();
        assertFalse(kitchenCast.isPlaying());
        lib.play();
        assertTrue(kitchenCast.isPlaying());

        // close is expected to clear the media, stop playback and disconnect the device without
        // emitting a third event.
        lib.close();
        assertNull(kitchenCast.getMediaInfo());
        assertFalse(kitchenCast.isPlaying());
        assertFalse(kitchen.isConnected());
        assertEquals(2, events.size());
    }

    @Test
    public void controlsWaitForACastAndAnUnknownIpKeepsTheSelection() {
        // play and pause before any cast must change nothing. Selecting an ip no device has must
        // keep the earlier selection, so only the first selection's event is sent and the cast
        // below reaches the living room.
        lib.selectDevice("127.0.0.1");
        lib.play();
        lib.pause();
        lib.selectDevice("127.0.0.9");
        assertEquals(1, events.size());

        castNews();
        assertEquals("News", tvCast.getMediaInfo().getTitle());
        assertTrue(tvCast.isPlaying());
        assertNull(kitchenCast.getMediaInfo());
    }
}
