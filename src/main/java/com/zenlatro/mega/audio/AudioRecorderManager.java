/*
 * Exposes a React Native module named AudioRecorderManager that records audio to a file.
 * JavaScript first calls prepareRecordingAtPath to store the path and options, then
 * startRecording, then stopRecording. startRecording builds a new MediaRecorder from the stored
 * settings each time. Both a failed start and a successful stop are reported through one
 * "recordingFinished" event, with status "ERROR" or "OK". getConstants gives JavaScript the
 * external storage root to build paths from.
 */
package com.zenlatro.mega.audio;

import android.media.MediaRecorder;
import android.os.Environment;

import com.zenlatro.mega.audio.utils.LogHelper;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AudioRecorderManager extends ReactContextBaseJavaModule {
  public static final String CLASS_NAME = "AudioRecorderManager";
  private static final String TAG = LogHelper.makeLogTag(CLASS_NAME);

  ReactApplicationContext reactContext;

  /**
   * Non-null only between a successful start and the next stop, or a failed start.
   */
  private MediaRecorder mediaRecorder = null;
  /**
   * These defaults apply if startRecording runs without a prior prepareRecordingAtPath: an empty
   * path, default format and encoder, 44100 for both bit rate and sampling rate, and mono.
   */
  private String filePath = "";
  private String audioEncoder = "";
  private String audioOutputFormat = "";
  private int audioEncodingBitRate = 44100;
  private int audioSamplingRate = 44100;
  private int audioChannels = 1;

  public AudioRecorderManager(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public String getName() {
    return CLASS_NAME;
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    // The path is read each time the constants are requested.
    constants.put("DOCUMENT_DIRECTORY_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());
    return constants;
  }

  @ReactMethod
  public void prepareRecordingAtPath(String path, ReadableMap recordingOptions) {
    filePath = path;

    // All five option keys are read, and their names are case-sensitive. A missing encoding or
    // output format is kept empty, which selects the platform default.
    audioEncoder = Objects.toString(recordingOptions.getString("AudioEncoding"), "");
    audioOutputFormat = Objects.toString(recordingOptions.getString("AudioOutputFormat"), "");
    audioEncodingBitRate = recordingOptions.getInt("SampleBitRate");
    audioSamplingRate = recordingOptions.getInt("SampleRate");
    audioChannels = recordingOptions.getInt("Channels");
  }

  @ReactMethod
  public void startRecording() {
    // A new recorder is created on every start; one still held from an earlier start is released
    // first.
    if (mediaRecorder != null) {
      mediaRecorder.release();
    }
    mediaRecorder = new MediaRecorder();
    mediaRecorder.setOutputFile(filePath);

    // The audio source is set before the output format, and the format before the encoder, as
    // MediaRecorder requires.
    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);

    // Matching is exact and case-sensitive. "mpeg_4" selects MPEG_4, while "MPEG_4", an empty
    // string or an unknown name falls back to DEFAULT. The encoder switch below works the same
    // way.
    switch (audioOutputFormat) {
      case "mpeg_4":
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        break;
      case "aac_adts":
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        break;
      case "amr_nb":
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        break;
      case "amr_wb":
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
        break;
      case "webm":
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.WEBM);
        break;
      case "three_gpp":
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        break;
      default:
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
    }

    switch (audioEncoder) {
      case "aac":
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        break;
      case "he_aac":
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        break;
      case "aac_eld":
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC_ELD);
        break;
      case "amr_nb":
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        break;
      case "amr_wb":
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        break;
      case "vorbis":
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.VORBIS);
        break;
      default:
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
    }

    // The stored numbers are passed through unchecked, so any range limits come from MediaRecorder
    // itself.
    mediaRecorder.setAudioEncodingBitRate(audioEncodingBitRate);
    mediaRecorder.setAudioSamplingRate(audioSamplingRate);
    mediaRecorder.setAudioChannels(audioChannels);

    try {
      // prepare must succeed before start; a failure in either one goes to the catch below.
      mediaRecorder.prepare();
      mediaRecorder.start();
    } catch (IOException | RuntimeException e) {
      // The recorder is released, and JS receives "recordingFinished" with status "ERROR".
      LogHelper.e(TAG, "prepare() or start() failed");
      mediaRecorder.release();
      mediaRecorder = null;

      WritableNativeMap params = new WritableNativeMap();
      params.putString("status", "ERROR");
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("recordingFinished", params);
    }
  }

  @ReactMethod
  public void stopRecording() {
    try {
      // If no recording is active, mediaRecorder is null and the call throws; the catch then ends
      // the method without sending any event.
      mediaRecorder.stop();
      mediaRecorder.release();
      mediaRecorder = null;

      WritableNativeMap params = new WritableNativeMap();
      params.putString("status", "OK");

      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("recordingFinished", params);
    } catch (Exception e) {
      // No "recordingFinished" event is sent when stopping fails, unlike the error path in
      // startRecording.
      LogHelper.e(TAG, "stopRecording() failed");
      // A recorder whose stop failed is still released.
      if (mediaRecorder != null) {
        mediaRecorder.release();
        mediaRecorder = null;
      }
    }
  }
}
