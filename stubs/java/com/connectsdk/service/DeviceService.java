// Stand-in for Connect SDK's DeviceService: Connect SDK is not served. A service a device offers, by name.
package com.connectsdk.service;

public class DeviceService {
    public enum PairingType { NONE }

    private final String mServiceName;

    protected DeviceService(String serviceName) {
        mServiceName = serviceName;
    }

    public String getServiceName() {
        return mServiceName;
    }
}
