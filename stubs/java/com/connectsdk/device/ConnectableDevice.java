// Stand-in for Connect SDK's ConnectableDevice: Connect SDK is not served. A device at an ip, with
// a friendly name and the services it offers; its capabilities are those of its services.
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.WebAppLauncher;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    private final String mIpAddress;
    private final String mFriendlyName;
    private final List<DeviceService> mServices;
    private final List<ConnectableDeviceListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mConnected;

    public ConnectableDevice(String ipAddress, String friendlyName, DeviceService... services) {
        mIpAddress = ipAddress;
        mFriendlyName = friendlyName;
        mServices = Arrays.asList(services);
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public List<DeviceService> getServices() {
        return mServices;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Only sets the flag and calls each listener's onDeviceReady at once on the caller's thread.
     * Connect SDK's connect instead connects the device's services first.
     */
    public void connect() {
        mConnected = true;
        for (ConnectableDeviceListener listener : mListeners) {
            listener.onDeviceReady(this);
        }
    }

    public void disconnect() {
        mConnected = false;
        for (ConnectableDeviceListener listener : mListeners) {
            listener.onDeviceDisconnected(this);
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public DeviceService getServiceByName(String serviceName) {
        for (DeviceService service : mServices) {
            if (service.getServiceName().equals(serviceName)) {
                return service;
            }
        }
        return null;
    }

    public MediaPlayer getMediaPlayer() {
        return getCapability(MediaPlayer.class);
    }

    public WebAppLauncher getWebAppLauncher() {
        return getCapability(WebAppLauncher.class);
    }

    /**
     * Returns the first service of the type in constructor order, whereas Connect SDK chooses by
     * capability priority.
     */
    private <T> T getCapability(Class<T> capability) {
        for (DeviceService service : mServices) {
            if (capability.isInstance(service)) {
                return capability.cast(service);
            }
        }
        return null;
    }
}
