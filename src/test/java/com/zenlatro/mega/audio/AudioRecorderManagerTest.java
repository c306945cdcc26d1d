/*
 * Tests the AudioRecorderManager React Native module under Robolectric. setUp builds the app's
 * React context, initializes it with a callback that stores the argument array of every JS call in
 * events, and fetches the module by name. The tests read the recorder's settings back from the
 * module's private mediaRecorder field through ShadowMediaRecorder. Two nested shadows make
 * MediaRecorder.start or MediaRecorder.stop throw, which drives the module's error paths; each
 * shadow applies only to the test that names it in @Config.
 */
package com.zenlatro.mega.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.WritableNativeMap;
import com.zenlatro.mega.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderManagerTest {
    /**
     * Each entry is one JS call's arguments. The assertions read element 0 as the event name and
     * element 1 as its payload map.
     */
    private final List<Object[]> events = new ArrayList<>();
    private AudioRecorderManager recorder;

    @Before
    public void setUp() {
        ReactInstanceManager m = ((MainApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        // Builds the React context that the next line fetches and wires to the event list. The
        // module is looked up only after that wiring, so its events reach events.
        m.createReactContextInBackground();
        m.getCurrentReactContext().initializeWithInstance((module, method, args) -> events.add(args));
        recorder = (AudioRecorderManager) m.getNativeModule("AudioRecorderManager");
    }

    @Test
    public void recordsWithTheOptionsAndReportsOk() {
        // The path starts from the module's own DOCUMENT_DIRECTORY_PATH constant. The assertion
        // below checks that this constant gives an absolute path.
        String path = recorder.getConstants().get("DOCUMENT_DIRECTORY_PATH") + "/memo.m4a";
        WritableNativeMap options = new WritableNativeMap();
        // The option values are strings that the module maps to MediaRecorder constants: "aac" to
        // AudioEncoder.AAC and "mpeg_4" to OutputFormat.MPEG_4. The integer options are expected
        // to reach the recorder unchanged.
        options.putString("AudioEncoding", "aac");
        options.putString("AudioOutputFormat", "mpeg_4");
        options.putInt("SampleBitRate", 32000);
        options.putInt("SampleRate", 22050);
        options.putInt("Channels", 2);
        recorder.prepareRecordingAtPath(path, options);
        recorder.startRecording();

        // Reads the field by reflection, so renaming mediaRecorder in the module breaks this test
        // and the last one.
        MediaRecorder r = ReflectionHelpers.getField(recorder, "mediaRecorder");
        assertEquals(path, shadowOf(r).getOutputPath());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowOf(r).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadowOf(r).getAudioEncoder());
        assertEquals(32000, shadowOf(r).getAudioEncodingBitRate());
        assertEquals(22050, shadowOf(r).getAudioSamplingRate());
        assertEquals(2, shadowOf(r).getAudioChannels());
        assertTrue(path.startsWith("/"));

        // Stopping a started recording is expected to emit exactly one recordingFinished event
        // with status OK.
        recorder.stopRecording();
        assertEquals(1, events.size());
        assertEquals("recordingFinished", events.get(0)[0]);
        assertEquals(Map.of("status", "OK"), events.get(0)[1]);
    }

    @Test
    public void stopWithNoRecordingSendsNothing() {
        // Stopping with nothing prepared or started must not throw and must emit no event.
        recorder.stopRecording();
        assertTrue(events.isEmpty());
    }

    /** The device's recorder while another app holds the microphone. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Each call to start throws, which sends startRecording down its failure path.
         */
        @Implementation
        protected void start() {
            throw new IllegalStateException("start failed");
        }
    }

    /** The device's recorder stopped before any audio came. */
    @Implements(MediaRecorder.class)
    public static class NoAudioYet extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    /**
     * startRecording is called without prepareRecordingAtPath. The failing start must still
     * produce a single recordingFinished event, with status ERROR in place of OK.
     */
    @Test
    @Config(shadows = BusyMicrophone.class)
    public void startThatFailsReportsAnError() {
        recorder.startRecording();
        assertEquals(1, events.size());
        assertEquals("recordingFinished", events.get(0)[0]);
        assertEquals(Map.of("status", "ERROR"), events.get(0)[1]);
    }

    @Test
    @Config(shadows = NoAudioYet.class)
    public void stopThatFailsStillReleasesTheRecorder() {
        recorder.startRecording();
        // The recorder is captured before stopRecording because the module is expected to null the
        // field afterwards, as the last assertion checks.
        MediaRecorder r = ReflectionHelpers.getField(recorder, "mediaRecorder");
        recorder.stopRecording();
        // Even though stop throws, the recorder must end in the released state.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).getState());
        assertNull(ReflectionHelpers.getField(recorder, "mediaRecorder"));
    }
}
