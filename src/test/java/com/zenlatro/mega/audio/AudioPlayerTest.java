/*
 * Drives AudioPlayer end to end under Robolectric. StreamingService is created and bound through
 * the shadow application, and the React context passes the state of each playbackStateDidChange
 * event into the states list. Each test plays a temporary file uri, then checks the state
 * sequence, the session metadata, the foreground notification and private player fields read by
 * reflection. Asynchronous results arrive only when the test runs the main looper, so settle and
 * await alternate short sleeps with looper idles. Network, audio focus and headphone changes are
 * simulated through shadows and broadcasts.
 */
package com.zenlatro.mega.audio;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import com.facebook.react.ReactInstanceManager;
import com.google.android.exoplayer.ExoPlayer;
import com.sun.net.httpserver.HttpServer;
import com.zenlatro.mega.MainApplication;
import com.zenlatro.mega.exoplayer.ExoPlayerWrapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds only the state field of playbackStateDidChange events, in arrival order; all other
     * events are dropped.
     */
    private final List<Object> states = new ArrayList<>();
    private MainApplication app;
    private StreamingService service;
    private AudioPlayer player;
    private String uri;

    @Before
    public void setUp() throws Exception {
        // Android's part: the service is created and bound as the system would; the connection
        // arrives once the main looper runs.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(StreamingService.class);
        // The shadow hands this service's binder to any bindService for StreamingService, so
        // AudioPlayer connects to the same instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StreamingService.class), service.onBind(null));
        ReactInstanceManager m = app.getReactNativeHost().getReactInstanceManager();
        m.createReactContextInBackground();
        // Stands in for the JS side: each native-to-JS call lands here with the event name in
        // args[0] and its payload map in args[1].
        m.getCurrentReactContext().initializeWithInstance((module, method, args) -> {
            if (args[0].equals("playbackStateDidChange")) states.add(((Map<?, ?>) args[1]).get("state"));
        });
        player = (AudioPlayer) m.getNativeModule("AudioPlayer");
        // The file exists, so opening it succeeds; streamThatCannotBeOpenedIsAnError uses a
        // missing one for the contrast.
        uri = Uri.fromFile(tmp.newFile("live.mp3")).toString();
    }

    /**
     * Ten rounds of a 10 ms sleep and a looper idle let background threads post results and then
     * run them; it waits a fixed time and asserts nothing.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the last event is the state. */
    private void await(String state) throws InterruptedException {
        // Gives up after 300 rounds, about three seconds of sleeping, and lets the assertion below
        // fail with the last state seen.
        for (int i = 0; i < 300 && (states.isEmpty() || !state.equals(last())); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(state, last());
    }

    private Object last() {
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    private void playing() throws InterruptedException {
        player.play(uri, "Title", "Subtitle", null);
        await("playing");
    }

    private MediaMetadataCompat metadata() throws Exception {
        // A new controller on each call reads the session's metadata as it is now.
        return new MediaControllerCompat(service, service.getMediaSessionToken()).getMetadata();
    }

    private ExoPlayback playback() {
        // These helpers read private fields by name, so renaming mPlayback, mMediaPlayer,
        // mAudioRenderer or volume breaks them.
        return ReflectionHelpers.getField(service, "mPlayback");
    }

    private ExoPlayerWrapper wrapper() {
        return ReflectionHelpers.getField(playback(), "mMediaPlayer");
    }

    private float volume() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(wrapper(), "mAudioRenderer"), "volume");
    }

    private void loseNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, and the broadcast makes the registered
        // receivers check again.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void playAskedBeforeConnectPlaysWithSessionAndNotificationAndSamePlayIsSkipped() throws Exception {
        playing();
        // play was called before the looper delivered the service connection, so this sequence
        // shows the request was held and then carried out.
        assertEquals(asList("connecting", "buffering", "playing"), states);
        assertEquals("Title", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Subtitle", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The service is still foreground while playing.
        assertFalse(shadowOf(service).isForegroundStopped());

        player.play(uri, "Title", "Subtitle", null);
        settle();
        // Playing the same uri again adds no event, so the count stays at three.
        assertEquals(3, states.size());
    }

    @Test
    public void pauseResumeStop() throws Exception {
        playing();
        // Two rounds show pause and resume can repeat, not just work once.
        for (int i = 0; i < 2; i++) {
            player.pause();
            await("paused");
            player.resume();
            await("playing");
        }
        player.stop();
        await("stopped");
        // Stop unbinds from the service, leaving one unbound connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The wifi lock taken for streaming is released on stop.
        assertFalse(ReflectionHelpers.<WifiManager.WifiLock>getField(playback(), "mWifiLock").isHeld());
    }

    @Test
    public void pauseBeforeTheStreamStartedThenResumePlaysIt() throws Exception {
        // Another app holds the focus, so the player gets ready without starting.
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With focus refused the player gets ready without starting; focus is granted again before
        // resume so that resume can start it.
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        player.play(uri, "Title", "Subtitle", null);
        settle();
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        player.pause();
        await("paused");
        player.resume();
        await("playing");
        // The wrapper's play flag shows resume really started the player, not just reported
        // playing.
        assertTrue(wrapper().isPlaying());
    }

    @Test
    public void bufferingHangSeeksToLiveButBufferingThatEndedDoesNot() throws Exception {
        playing();
        ExoPlayerWrapper wrapper = wrapper();
        wrapper.onPlayerStateChanged(true, ExoPlayer.STATE_BUFFERING);
        wrapper.onPlayerStateChanged(true, ExoPlayer.STATE_BUFFERING);
        // Buffering that turns to ready within the wait leaves the position at 0, so no seek
        // happened.
        wrapper.onPlayerStateChanged(true, ExoPlayer.STATE_READY);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, wrapper.getCurrentPosition());
        wrapper.onPlayerStateChanged(true, ExoPlayer.STATE_BUFFERING);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Buffering that lasts past the 5 seconds ends with the player moved to position 999999.
        assertEquals(999999, wrapper.getCurrentPosition());
    }

    @Test
    public void destroyReleasesThePlayerAndDropsTheDelayedStop() throws Exception {
        playing();
        // Losing the network schedules a delayed stop, and the service is destroyed before that
        // stop is due.
        loseNetwork();
        shadowOf(getMainLooper()).idle();
        service.onDestroy();
        // Three seconds of looper time cover the delayed stop's deadline, so the checks below also
        // hold after it would have run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(wrapper());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Destroying must release the player, leave the foreground and clear the wait for
        // connectivity.
        assertFalse(ReflectionHelpers.<Boolean>getField(service, "mIsWaitingForConnectivity"));
    }

    @Test
    public void setMetadataThenFetchedArt() throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 picks a free port, so the art fetch goes over a real local connection to a 400 x
        // 300 PNG.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/art.png", x -> {
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        try {
            settle();
            // Metadata set before any play is in the session at once.
            player.setMetadata("Morning", "Host", null);
            assertEquals("Morning", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            playing();
            player.setMetadata("News", "Anchor", "http://127.0.0.1:" + server.getAddress().getPort() + "/art.png");
            assertEquals("News", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            assertEquals("Anchor", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            // Right after setMetadata the text is updated but the art is still null, so the fetch
            // runs in the background.
            assertNull(metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
            for (int i = 0; i < 300 && metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) == null; i++) {
                Thread.sleep(10);
                shadowOf(getMainLooper()).idle();
            }
            assertNotNull(metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
            // The display icon is a separately scaled copy, expected to be 128 pixels wide.
            assertEquals(128, metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON).getWidth());
            // Adding the art kept the text that was set with it.
            assertEquals("News", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            // One more idle lets the metadata callback in MediaNotificationManager rebuild the
            // notification with the large icon.
            shadowOf(getMainLooper()).idle();
            assertNotNull(shadowOf(service).getLastForegroundNotification().extras.get(Notification.EXTRA_LARGE_ICON));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void volumeReachesPlayerColorAndIconReachNotification() throws Exception {
        playing();
        player.setVolume(0.5f);
        // The audio renderer's volume field holds the value set through the module.
        assertEquals(0.5f, volume(), 0f);
        player.setNotificationColor(0xff336699);
        player.setNotificationSmallIcon(android.R.drawable.ic_media_play);
        // Color and icon take effect only when a notification is next built, so pausing forces a
        // rebuild before the checks.
        player.pause();
        await("paused");
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(0xff336699, n.color);
        assertEquals(android.R.drawable.ic_media_play, n.getSmallIcon().getResId());
    }

    @Test
    public void streamThatCannotBeOpenedIsAnError() throws Exception {
        // A missing file cannot be opened, so the state goes from connecting straight to error
        // with no buffering.
        player.play(new File(tmp.getRoot(), "missing.mp3").toURI().toString(), "Title", "Subtitle", null);
        await("error");
        assertEquals(asList("connecting", "error"), states);
    }

    @Test
    public void focusLossDucksPausesOrStops() throws Exception {
        playing();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        settle();
        assertEquals("playing", last());
        // A loss that allows ducking keeps playing at volume 0.2.
        assertEquals(0.2f, volume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss pauses, and regaining focus then resumes.
        await("paused");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await("playing");
        player.pause();
        await("paused");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        // After a user pause, a transient loss followed by a gain must not resume, so the state
        // stays paused.
        assertEquals("paused", last());
        player.resume();
        await("playing");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss stops playback.
        await("stopped");
    }

    @Test
    public void headphonesUnpluggedOrMediaButtonPause() throws Exception {
        playing();
        // The becoming-noisy broadcast, sent when audio output is about to leave headphones,
        // pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        await("paused");
        player.resume();
        await("playing");
        // A pause key event delivered as a start command, as the notification's media button
        // intent would send it, also pauses.
        service.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)), 0, 1);
        await("paused");
    }

    @Test
    public void connectivityLostStopsAfterThreeSecondsAndBackReplays() throws Exception {
        playing();
        loseNetwork();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        // At 2900 ms after the loss the stream is still playing, and 100 ms later the delayed stop
        // fires.
        assertEquals("playing", last());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        await("stopped");

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The system names the network type; the shadow's instance leaves the name out.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A connected Wi-Fi network coming back replays the stream, and the title from the
        // original play is kept.
        await("playing");
        assertEquals("Title", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }
}
