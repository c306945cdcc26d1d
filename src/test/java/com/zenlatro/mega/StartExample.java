package com.zenlatro.mega;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zenlatro.mega.audio.AudioPlayer;
import com.zenlatro.mega.audio.StreamingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: Robolectric plays Android's host and starts MainApplication; this example plays
 * React Native's part, calls AudioPlayer.play with the stream given as -Dstream=URI, then stop,
 * and prints each event that reaches the JS side. Run with: mvn test -Dtest=StartExample -Dstream=URI
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private final AtomicInteger events = new AtomicInteger();

    @Test
    public void playThenStop() throws InterruptedException {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        StreamingService service = Robolectric.setupService(StreamingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StreamingService.class), service.onBind(null));

        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        ReactApplicationContext context = manager.getCurrentReactContext();
        context.initializeWithInstance((module, method, arguments) -> {
            events.incrementAndGet();
            System.out.println(arguments[0] + " " + arguments[1]);
        });

        AudioPlayer player = (AudioPlayer) manager.getNativeModule("AudioPlayer");
        player.play(System.getProperty("stream"), "Title", "Subtitle", null);
        settle();
        player.stop();
        settle();
    }

    /** Runs the main looper until no event has come for a second. */
    private void settle() throws InterruptedException {
        int seen = -1;
        for (int quiet = 0; quiet < 20; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            quiet = events.get() == seen ? quiet + 1 : 0;
            seen = events.get();
        }
    }
}
