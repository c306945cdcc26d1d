/*
 * Exposes VideoView to React Native as a native view with source, paused and muted props, and
 * keeps its live views in step with the host lifecycle and the network. The first view created
 * runs initialize, which starts an orientation listener and registers a connectivity receiver;
 * dropping the last view, or host destroy, runs cleanup. Host pause and resume move every view
 * into and out of the background. Losing the network releases every player after three seconds,
 * while regaining it cancels that and prepares players again. Playback state and orientation
 * changes go to JavaScript as device events.
 */
package com.zenlatro.mega.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.OrientationEventListener;
import android.hardware.SensorManager;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashSet;
import java.util.Set;

public class VideoViewManager extends SimpleViewManager<VideoView> implements LifecycleEventListener, VideoView.PlaybackStateListener {
    private static final String CONNECTION_TYPE_NONE = "NONE";
    private static final String CONNECTION_TYPE_UNKNOWN = "UNKNOWN";
    /**
     * The component name JavaScript uses is VideoView's simple class name.
     */
    public static final String REACT_CLASS = VideoView.class.getSimpleName();

    public static final String PORTRAIT = "PORTRAIT";
    public static final String LANDSCAPE = "LANDSCAPE";
    public static final String REVERSE_LANDSCAPE = "REVERSE_LANDSCAPE";

    private boolean mIsInitialized = false;
    private ConnectivityManager mConnectivityManager;
    private ConnectivityBroadcastReceiver mConnectivityBroadcastReceiver;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Views currently mounted; lifecycle, connectivity and cleanup all iterate over this set.
     */
    private Set<VideoView> mInstances = new HashSet<>();
    /**
     * Bound to the main looper, so the delayed connection-loss task touches the views on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Last orientation emitted, null until the first one; a repeat of it sends no event.
     */
    private String mLastOrientation;
    /**
     * Latest pending connection-loss task, kept so a restored connection can cancel it.
     */
    private Runnable mResetPlayer;
    /**
     * Last connection type seen; a broadcast with the same type, compared ignoring case, is
     * ignored.
     */
    private String mConnectivity = "";
    private boolean mNoNetworkPermission = false;
    private ReactApplicationContext mReactContext;

    public VideoViewManager(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
        // The manager registers itself for host pause, resume and destroy for as long as it lives.
        mReactContext.addLifecycleEventListener(this);
    }

    //region Lifecycle event listener methods

    @Override
    public void onHostPause() {
        Log.d(REACT_CLASS, "onHostPause called");
        for(VideoView v : mInstances) {
            // Playing views keep their players in the background, while paused views release
            // theirs.
            v.setBackgrounded(true);
        }
    }

    @Override
    public void onHostResume() {
        Log.d(REACT_CLASS, "onHostResume called");
        for(VideoView v : mInstances) {
            v.setBackgrounded(false);
        }

        registerReceiver();
    }

    @Override
    public void onHostDestroy() {
        Log.d(REACT_CLASS, "onHostDestroy called");
        // cleanup releases every player, but the views stay in mInstances.
        cleanup();
    }

    //endregion

    //region Exported methods

    @Override
    public void onPlaybackStateChanged(VideoView v, String state) {
        // The event carries only the state label, not which view reported it.
        WritableNativeMap event = new WritableNativeMap();
        event.putString("state", state);
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("video.playbackStateDidChange", event);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected VideoView createViewInstance(ThemedReactContext reactContext) {
        // The manager itself is the view's PlaybackStateListener, so every view reports through
        // onPlaybackStateChanged.
        VideoView v = new VideoView(reactContext, this);
        onViewCreated(v);
        return v;
    }

    @Override
    public void onDropViewInstance(VideoView view) {
        // Dropping destroys the view's player and may run cleanup when it was the last view.
        super.onDropViewInstance(view);
        onViewDropped(view);
    }

    @ReactProp(name = "source")
    public void setVideoSource(final VideoView view, final ReadableMap source) {
        // Expects a "uri" string in the map; the view prepares at once or waits for its surface.
        // A removed prop arrives as null and leaves the view with no source.
        final Uri sourceUri = source == null ? null : Uri.parse(source.getString("uri"));
        view.setSource(sourceUri);
    }

    @ReactProp(name = "paused")
    public void setVideoPaused(final VideoView view, final Boolean paused) {
        // A removed prop arrives as null and means not paused.
        if(Boolean.TRUE.equals(paused)) {
            view.pause();
        } else {
            view.play();
        }
    }

    @ReactProp(name = "muted")
    public void setVideoMuted(final VideoView view, final Boolean muted) {
        // A removed prop arrives as null and means not muted.
        if(Boolean.TRUE.equals(muted)) {
            view.mute();
        } else {
            view.unmute();
        }
    }

    //endregion

    //region Views lifecycle methods

    private void onViewCreated(VideoView v) {
        // Registered before checkInstances, so the first view sees initialize run.
        Log.d(REACT_CLASS, "VideoView instance created: " + v.toString());
        mInstances.add(v);
        checkInstances();
    }

    private void onViewDropped(VideoView v) {
        Log.d(REACT_CLASS, "VideoView instance dropped: " + v.toString());
        v.destroy();
        mInstances.remove(v);
        checkInstances();
    }

    /**
     * The two transitions are the first view while uninitialized, which runs initialize, and an
     * empty set while initialized, which runs cleanup. For example, create A initializes, create B
     * and drop A do nothing, and drop B cleans up.
     */
    private void checkInstances() {
        Log.d(REACT_CLASS, "View count: " + mInstances.size());
        if(!mIsInitialized) {
            if(!mInstances.isEmpty()) {
                initialize();
            }
        } else if(mInstances.isEmpty()) {
            cleanup();
        }
    }

    private void cleanup() {
        // Clearing mIsInitialized at the end lets the next created view initialize again.
        unregisterReceiver();
        // initialize builds a new listener, so this one stops for good.
        if(mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }

        for(VideoView v : mInstances) {
            // For host destroy the views are still registered here, so each player is released.
            v.destroy();
        }

        mIsInitialized = false;
    }

    //endregion

    //region Initialization

    private void initialize() {
        // A new orientation listener is built on every initialize.
        initOrientationListener();

        // Created only on the first initialize, and registered again on every one after cleanup.
        if(mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager) mReactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            mConnectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();
        }
        registerReceiver();

        mIsInitialized = true;
    }

    private void initOrientationListener() {
        // Angles are in degrees. 240–300 gives LANDSCAPE, 60–120 gives REVERSE_LANDSCAPE, and
        // above 330 or below 30 gives PORTRAIT. Angles between the bands, such as 45 or 200, give
        // null and leave the last orientation in place.
        mOrientationEventListener = new OrientationEventListener(mReactContext, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                String orientationString = null;

                if (orientation > 240 && orientation < 300) {
                    orientationString = LANDSCAPE;
                } else if (orientation > 60 && orientation < 120) {
                    orientationString = REVERSE_LANDSCAPE;
                } else if (orientation > 330 || orientation < 30){
                    orientationString = PORTRAIT;
                }

                if(orientationString != null) {
                    // Comparing by reference is enough here, since orientationString is always one
                    // of the three constants.
                    if (orientationString != mLastOrientation) {
                        Log.d(REACT_CLASS, "Orientation changed: " + orientationString);

                        WritableNativeMap payload = new WritableNativeMap();
                        payload.putBoolean("isLandscape", (orientationString == LANDSCAPE || orientationString == REVERSE_LANDSCAPE));
                        payload.putString("orientation", orientationString);
                        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("orientationDidChange", payload);
                    }

                    mLastOrientation = orientationString;
                }
            }
        };

        // The listener is enabled only when the device can detect orientation.
        if(mOrientationEventListener.canDetectOrientation()){
            mOrientationEventListener.enable();
        } else{
            mOrientationEventListener.disable();
        }
    }

    private void registerReceiver() {
        // The flag on the receiver prevents a second registration; before initialize the receiver
        // is null and nothing happens.
        if(mConnectivityBroadcastReceiver != null && !mConnectivityBroadcastReceiver.isRegistered()){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mReactContext.registerReceiver(mConnectivityBroadcastReceiver, intentFilter);
            mConnectivityBroadcastReceiver.setRegistered(true);
        }
    }

    private void unregisterReceiver() {
        if(mConnectivityBroadcastReceiver != null && mConnectivityBroadcastReceiver.isRegistered()){
            mReactContext.unregisterReceiver(mConnectivityBroadcastReceiver);
            mConnectivityBroadcastReceiver.setRegistered(false);
        }
    }

    //endregion

    //region Connectivity helper methods

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        /**
         * Mirrors the register and unregister calls made through this manager.
         */
        private boolean isRegistered = false;

        public void setRegistered(boolean value) {
            isRegistered = value;
        }

        public boolean isRegistered() {
            return this.isRegistered;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The receiver only hands off; the work of comparing types and updating views is
                // done in updateAndSendConnectionType.
                updateAndSendConnectionType();
            }
        }
    }

    private void updateAndSendConnectionType() {
        // Going from WIFI to NONE posts a task that marks every view offline after 3000 ms. NONE
        // back to WIFI within that time removes the task and marks views available, which does
        // nothing for views that never went offline.
        String connectionType = getCurrentConnectionType();

        if (!connectionType.equalsIgnoreCase(mConnectivity)) {
            mConnectivity = connectionType;
            Log.d(REACT_CLASS, "Connectivity changed to " + mConnectivity);

            if(CONNECTION_TYPE_NONE.equals(mConnectivity)) {
                // Each loss builds a new task, and mResetPlayer holds only the latest one.
                mResetPlayer = new Runnable() {
                    @Override
                    public void run() {
                        for(VideoView v : mInstances) {
                            v.setConnectionAvailable(false);
                        }
                    }
                };
                mHandler.postDelayed(mResetPlayer, 3000);
            } else {
                mHandler.removeCallbacks(mResetPlayer);

                for(VideoView v : mInstances) {
                    v.setConnectionAvailable(true);
                }
            }
        }
    }

    private String getCurrentConnectionType() {
        // Returns NONE with no active or no connected network. A valid network gives its type name
        // in upper case, such as WIFI. Otherwise, or when a SecurityException is thrown, the
        // result is UNKNOWN, which counts as available because it is not NONE.
        String connectionType = CONNECTION_TYPE_UNKNOWN;

        try {
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();

            if (info == null || !info.isConnected()) {
                connectionType = CONNECTION_TYPE_NONE;
            } else {
                if (ConnectivityManager.isNetworkTypeValid(info.getType())) {
                    connectionType = info.getTypeName().toUpperCase();
                }
            }
        } catch (SecurityException e) {
            mNoNetworkPermission = true;
        }

        return connectionType;
    }

    //endregion
}
