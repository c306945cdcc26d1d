/*
 * Bridges JavaScript calls to Connect SDK device discovery and casting, and reports results back
 * as device events. start fetches the DiscoveryManager that getDevices and selectDevice read, so
 * it must run first. selectDevice connects one device by IP through the shared deviceListener,
 * which launches the Chromecast web app when the device is ready and emits "chromeCastButton".
 * castVideo plays media on that device and keeps its launch session and media control, which play,
 * pause and close then use.
 */
package com.zenlatro.mega.audio;

import com.zenlatro.mega.audio.utils.LogHelper;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;
import com.connectsdk.service.sessions.WebAppSession;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectSDKLib extends ReactContextBaseJavaModule {
    public static final String CLASS_NAME = "ConnectSDKLib";
    private static final String TAG = LogHelper.makeLogTag(CLASS_NAME);
    /**
     * Set only by start; selectDevice and getDevices read it without a null check.
     */
    private DiscoveryManager mDiscoveryManager;

    /**
     * The one selected device, replaced by each matching selectDevice call and detached by close.
     */
    private ConnectableDevice mDevice;
    /**
     * Filled from the last successful castVideo launch; close passes it to closeMedia, and it
     * stays null until a cast succeeds.
     */
    private LaunchSession mLaunchSession;
    private MediaControl mMediaControl;

    ReactApplicationContext reactContext;

    public  ConnectSDKLib(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
    }

    @Override
    public String getName() {
        return CLASS_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Empty, so the module exposes no constants to JavaScript.
        return constants;
    }

    @ReactMethod
    public void start() {
        mDiscoveryManager = DiscoveryManager.getInstance();
        LogHelper.w(TAG, "start");
    }

    @ReactMethod
    public void selectDevice(String ip) {
        LogHelper.w(TAG, "selectDevice", ip);
        // Each compatible device whose IP equals ip is taken in turn, so with two matches the last
        // one ends up selected and the first is disconnected. With no match, the current selection
        // is left as it is.
        Collection<ConnectableDevice> devicesCompatible = mDiscoveryManager.getCompatibleDevices().values();
        for (ConnectableDevice dev : devicesCompatible) {
            if (dev.getIpAddress().equals(ip)) {
                // A device selected earlier is let go, so only the selected one stays connected.
                if (mDevice != null && mDevice != dev) {
                    mDevice.disconnect();
                    mDevice.removeListener(deviceListener);
                }
                mDevice = dev;
                mDevice.addListener(deviceListener);
                // Readiness comes back later through deviceListener.onDeviceReady, not from this
                // call.
                mDevice.connect();
            }
        }
    }

    @ReactMethod
    public void getDevices(Callback successCallback) {
        LogHelper.w(TAG, "getDevices");
        Collection<ConnectableDevice> devicesCompatible = mDiscoveryManager.getCompatibleDevices().values();
        WritableArray deviceList = new WritableNativeArray();
        for (ConnectableDevice dev : devicesCompatible) {
            WritableMap info = new WritableNativeMap();
            info.putString("name", dev.getFriendlyName());
            info.putString("ip", dev.getIpAddress());
            deviceList.pushMap(info);
        }
        // Error-first callback: null for the error, then an array of {name, ip} maps, empty when
        // nothing has been discovered.
        successCallback.invoke(null, deviceList);
    }

    @ReactMethod
    public void castVideo(String mediaURL, String iconURL, String title, String description, String mimeType) {
        LogHelper.w(TAG, "castVideo");
        MediaInfo mediaInfo = new MediaInfo.Builder(mediaURL, mimeType)
                .setTitle(title)
                .setDescription(description)
                .setIcon(iconURL)
                .build();

        // The results arrive through this listener, after castVideo has already returned.
        MediaPlayer.LaunchListener listener = new MediaPlayer.LaunchListener() {
            @Override
            public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                // A later successful cast overwrites these, so play, pause and close act on the
                // newest media.
                mLaunchSession = object.launchSession;
                mMediaControl = object.mediaControl;
                WritableNativeMap params = new WritableNativeMap();
                // JavaScript gets "chromeCastPlay" with an empty map only after the launch
                // succeeds; failures are only logged.
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("chromeCastPlay", params);
            }

            @Override
            public void onError(ServiceCommandError error) {
                LogHelper.w("App Tag", "Play media failure: " + error);
            }
        };

        // Needs a device from selectDevice, since mDevice is dereferenced here without a check.
        mDevice.getMediaPlayer().playMedia(mediaInfo, false, listener);
    }


    @ReactMethod
    public void play() {
        LogHelper.w(TAG, "Play");
        // Does nothing until a cast has succeeded; the null listener discards the command's
        // result.
        if (mMediaControl != null)
            mMediaControl.play(null);
    }

    @ReactMethod
    public void pause() {
        LogHelper.w(TAG, "Pause");
        if (mMediaControl != null)
            mMediaControl.pause(null);
    }

    @ReactMethod
    public void close() {
        LogHelper.w(TAG, "Close");
        if (mDevice != null) {
            if (mDevice.getMediaPlayer() != null) {
                // Uses the session from the last successful cast, which is null if none succeeded.
                mDevice.getMediaPlayer().closeMedia(mLaunchSession, null);
            }
            if (mDevice.isConnected()) {
                // Checked first so an already-dropped device is not disconnected a second time.
                mDevice.disconnect();
            }
            // The listener is detached also when the device already disconnected.
            mDevice.removeListener(deviceListener);
        }
    }

    /**
     * A single instance is attached to every selected device, so removeListener in selectDevice
     * and close detaches exactly what was added.
     */
    private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {

        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            LogHelper.w("2ndScreenAPP", "onConnectFailed");
        }

        @Override
        public void onDeviceReady(ConnectableDevice device) {
            LogHelper.w("2ndScreenAPP", "onDeviceReady");
            String appId = null;
            // Only a device with a service named "Chromecast" gets a non-null appId; any other
            // device skips the web app launch and no event is emitted.
            DeviceService webAppApi = device.getServiceByName("Chromecast");
            if(webAppApi != null){
                appId = "YOUR_CAST_APP_ID";
            }
            if (appId != null) {
                device.getWebAppLauncher().launchWebApp(appId, new WebAppSession.LaunchListener() {

                    @Override
                    public void onSuccess(WebAppSession object){
                        LogHelper.w("App Tag", "Web app launch success");
                        WritableNativeMap params = new WritableNativeMap();
                        params.putString("status", "enable");
                        // Emits "chromeCastButton" with status "enable" once the web app is open
                        // on the device.
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("chromeCastButton", params);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        LogHelper.w("App Tag", "Failed to open web app: " + error);
                    }
                });
            }
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            LogHelper.w("2ndScreenAPP", "Device Disconnected");
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
            LogHelper.w("2ndScreenAPP", "Capability Updated");
        }
    };
}
