/*
 * Drives the VideoView React view through VideoViewManager under Robolectric. setUp registers an
 * accelerometer, binds StreamingService, builds the React context with JS calls recorded in
 * events, and creates one view. Tests set props through the manager, hand the view a
 * SurfaceTexture, then inspect the ExoPlayerWrapper and its ExoPlayer through their private
 * mPlayer fields. Because the player opens in the background, await polls while idling the main
 * looper. Host pause and resume, connectivity broadcasts and accelerometer readings are simulated
 * to check when the player is released, re-created or prepared again, and when orientation events
 * are sent.
 */
package com.zenlatro.mega.video;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Surface;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer.ExoPlayer;
import com.zenlatro.mega.MainApplication;
import com.zenlatro.mega.audio.StreamingService;
import com.zenlatro.mega.exoplayer.ExoPlayerWrapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Object[]> events = new ArrayList<>();
    /**
     * Added to the shadow SensorManager in setUp, so holdOnItsSide can deliver readings to any
     * listener the views register on it.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private SensorManager sensors;
    private ReactApplicationContext ctx;
    private VideoViewManager vm;
    private VideoView v;

    @Before
    public void setUp() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        // Android's part: AudioPlayer, made with the modules, binds StreamingService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamingService.class),
                Robolectric.setupService(StreamingService.class).onBind(null));
        ReactInstanceManager m = app.getReactNativeHost().getReactInstanceManager();
        m.createReactContextInBackground();
        ctx = m.getCurrentReactContext();
        ctx.initializeWithInstance((module, method, args) -> events.add(args));
        // The manager is created by its registered name, and all views come from it with a
        // ThemedReactContext over the same ctx, so their events land in events.
        vm = (VideoViewManager) m.createViewManager("VideoView");
        v = vm.createView(new ThemedReactContext(ctx, ctx));
    }

    private void source(String file) {
        WritableNativeMap source = new WritableNativeMap();
        // Builds a file URI under the temporary folder without checking that the file exists, so a
        // test can point it at a missing file.
        source.putString("uri", Uri.fromFile(tmp.getRoot().toPath().resolve(file).toFile()).toString());
        vm.setVideoSource(v, source);
    }

    /** Sets the source prop, then the system hands the view its surface. */
    private void show(String file) {
        source(file);
        v.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
    }

    private void loseNetwork() {
        // Clearing the active network alone is not enough: the CONNECTIVITY_ACTION broadcast on
        // ctx is what reaches receivers registered on the context.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Gravity along the device's x axis: held on its side. */
    private void holdOnItsSide() {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
    }

    private ExoPlayerWrapper wrapper() {
        // Returns null once the view has released its player; several tests assert exactly that.
        return ReflectionHelpers.getField(v, "mPlayer");
    }

    private ExoPlayer player() {
        // Dereferences the wrapper, so call it only while one exists.
        return ReflectionHelpers.getField(wrapper(), "mPlayer");
    }

    /** Idles the main looper until the player, opening in the background, reaches the state. */
    private int await(int state) throws InterruptedException {
        ExoPlayer p = player();
        // Polls up to 300 times, sleeping 10 ms between polls (about 3 seconds), and idles the
        // main looper each time so that state changes posted there are delivered. The final idle
        // flushes callbacks queued as the state was reached. The current state is returned even on
        // timeout, so callers assert on it.
        for (int i = 0; i < 300 && p.getPlaybackState() != state; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
        return p.getPlaybackState();
    }

    private List<Object> states() {
        List<Object> states = new ArrayList<>();
        for (Object[] e : events) {
            // Keeps only playbackStateDidChange events and returns their state values in the order
            // they were sent.
            if (e[0].equals("video.playbackStateDidChange")) {
                states.add(((Map<?, ?>) e[1]).get("state"));
            }
        }
        return states;
    }

    @Test
    public void sourceAndSurfacePlayTheFile() throws Exception {
        tmp.newFile("clip.mp4");
        show("clip.mp4");
        await(ExoPlayer.STATE_READY);
        // Playback is expected to go through exactly these three states, in this order.
        assertEquals(asList("preparing", "buffering", "ready"), states());
    }

    @Test
    public void pausedAndMutedProps() throws Exception {
        tmp.newFile("clip.mp4");
        // Both props are set before the surface exists, so the player must be created already
        // paused and muted.
        vm.setVideoPaused(v, true);
        vm.setVideoMuted(v, true);
        show("clip.mp4");
        assertFalse(wrapper().isPlaying());
        // Muting shows as no track (-1) selected on renderer 1; unmuting selects track 0.
        assertEquals(-1, player().getSelectedTrack(1));
        vm.setVideoMuted(v, false);
        assertEquals(0, player().getSelectedTrack(1));
        vm.setVideoPaused(v, false);
        assertTrue(wrapper().isPlaying());
        assertEquals(999999, wrapper().getCurrentPosition());

        // JavaScript removes the props: not paused, not muted.
        vm.setVideoPaused(v, true);
        vm.setVideoMuted(v, true);
        // A null prop counts as false, so the player resumes and audio track 0 is selected again.
        vm.setVideoPaused(v, null);
        vm.setVideoMuted(v, null);
        assertTrue(wrapper().isPlaying());
        assertEquals(0, player().getSelectedTrack(1));
    }

    @Test
    public void anotherSourceGetsANewPlayerFromItsStart() throws Exception {
        tmp.newFile("clip.mp4");
        tmp.newFile("next.mp4");
        show("clip.mp4");
        vm.setVideoPaused(v, false);
        // The first ExoPlayer is kept to prove that a new source replaces the player instead of
        // reusing it, and that the new one starts at position 0.
        ExoPlayer first = player();
        source("next.mp4");
        assertNotSame(first, player());
        assertEquals(0, wrapper().getCurrentPosition());
        assertEquals(ExoPlayer.STATE_READY, await(ExoPlayer.STATE_READY));

        // JavaScript removes the prop.
        vm.setVideoSource(v, null);
        // A null source must drop the wrapper entirely.
        assertNull(wrapper());
    }

    @Test
    public void detachReleasesTheSurfaceAndReattachHandsTheNewOneToThePlayer() throws Exception {
        tmp.newFile("clip.mp4");
        show("clip.mp4");
        Surface old = v.getSurface();
        // Returning true means the view has handled the destroyed texture, and the old Surface
        // must already be released.
        assertTrue(v.onSurfaceTextureDestroyed(new SurfaceTexture(0)));
        assertFalse(old.isValid());
        v.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        Object renderer = ReflectionHelpers.getField(wrapper(), "mVideoRenderer");
        // The surface the view holds after reattaching must be the one set on the wrapper's video
        // renderer, read through its private field.
        assertSame(v.getSurface(), ReflectionHelpers.getField(renderer, "surface"));
    }

    @Test
    public void viewWithASurfaceButNoSourceSurvivesHostPauseAndResume() {
        v.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        ctx.onHostPause();
        ctx.onHostResume(null);
        assertNull(wrapper());
    }

    @Test
    public void lastViewDroppedStopsOrientationAndANewViewHearsConnectivity() throws Exception {
        // After the only view is dropped, a sideways reading must produce no event, which shows
        // orientation listening stopped.
        vm.onDropViewInstance(v);
        holdOnItsSide();
        assertTrue(events.isEmpty());

        v = vm.createView(new ThemedReactContext(ctx, ctx));
        tmp.newFile("clip.mp4");
        show("clip.mp4");
        // The new view must still react to losing the network: after the 3000 ms release delay its
        // player is gone.
        loseNetwork();
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        assertNull(wrapper());
    }

    @Test
    public void hostPauseReleasesPausedPlayerAndResumeRestoresIt() throws Exception {
        tmp.newFile("clip.mp4");
        show("clip.mp4");
        vm.setVideoPaused(v, false);
        // While playing, a host pause keeps the player but deselects the video track (-1 on
        // renderer 0); resume selects track 0 again.
        ctx.onHostPause();
        assertEquals(-1, player().getSelectedTrack(0));
        ctx.onHostResume(null);
        assertEquals(0, player().getSelectedTrack(0));

        ExoPlayerWrapper first = wrapper();
        // While paused, a host pause releases the wrapper. Resume then builds a new one, which
        // must get back to the ready state.
        vm.setVideoPaused(v, true);
        ctx.onHostPause();
        assertNull(wrapper());
        ctx.onHostResume(null);
        assertNotSame(first, wrapper());
        assertEquals(999999, wrapper().getCurrentPosition());
        assertEquals(ExoPlayer.STATE_READY, await(ExoPlayer.STATE_READY));
    }

    @Test
    public void connectivityLostReleasesAfterThreeSecondsAndBackPreparesAgain() throws Exception {
        tmp.newFile("clip.mp4");
        show("clip.mp4");
        loseNetwork();
        // 2900 ms after the loss the player still exists. The further 100 ms brings the total to
        // 3000 ms, at which point it is released.
        ShadowLooper.idleMainLooper(2900, MILLISECONDS);
        assertNotNull(wrapper());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertNull(wrapper());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, announced by the same broadcast, must make the view prepare
        // the source again until it is ready.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(ExoPlayer.STATE_READY, await(ExoPlayer.STATE_READY));
    }

    @Test
    public void landscapeReadingSendsOrientationDidChange() {
        // Gravity along x, as sent by holdOnItsSide, must produce an orientationDidChange event
        // reporting landscape.
        holdOnItsSide();
        Object[] last = events.get(events.size() - 1);
        assertEquals("orientationDidChange", last[0]);
        assertEquals(true, ((Map<?, ?>) last[1]).get("isLandscape"));
        assertEquals("LANDSCAPE", ((Map<?, ?>) last[1]).get("orientation"));
    }

    @Test
    public void sourceThatCannotBeOpenedReachesNoReadyState() throws Exception {
        // A missing file must leave the player idle, with only the preparing state reported.
        show("missing.mp4");
        assertEquals(ExoPlayer.STATE_IDLE, await(ExoPlayer.STATE_IDLE));
        assertEquals(asList("preparing"), states());
    }
}
