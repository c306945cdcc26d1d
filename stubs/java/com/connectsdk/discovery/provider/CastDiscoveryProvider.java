// Stand-in for Connect SDK's CastDiscoveryProvider, which finds Cast devices on the network:
// Connect SDK is not served. The devices it would find reach DiscoveryManager.addDevice.
package com.connectsdk.discovery.provider;

public class CastDiscoveryProvider {
}
