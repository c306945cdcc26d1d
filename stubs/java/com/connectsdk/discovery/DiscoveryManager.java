// Stand-in for Connect SDK's DiscoveryManager: Connect SDK is not served. What the network tells
// discovery arrives through addDevice; once started, a device offering a registered service is
// compatible, keyed by its ip.
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryManager {
    private static DiscoveryManager sInstance;
    private final List<Class<? extends DeviceService>> mServiceClasses = new ArrayList<>();
    private final Map<String, ConnectableDevice> mCompatibleDevices = new LinkedHashMap<>();
    private boolean mStarted;

    public static synchronized void init(Context context) {
        sInstance = new DiscoveryManager();
    }

    public static synchronized DiscoveryManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call DiscoveryManager.init(Context) first");
        }
        return sInstance;
    }

    public void registerDeviceService(Class<? extends DeviceService> deviceClass, Class<?> discoveryClass) {
        mServiceClasses.add(deviceClass);
    }

    public void start() {
        mStarted = true;
    }

    /** A device found on the network. */
    public synchronized void addDevice(ConnectableDevice device) {
        if (!mStarted) {
            return;
        }
        for (DeviceService service : device.getServices()) {
            for (Class<? extends DeviceService> serviceClass : mServiceClasses) {
                if (serviceClass.isInstance(service)) {
                    mCompatibleDevices.put(device.getIpAddress(), device);
                    return;
                }
            }
        }
    }

    public synchronized Map<String, ConnectableDevice> getCompatibleDevices() {
        return new LinkedHashMap<>(mCompatibleDevices);
    }
}
