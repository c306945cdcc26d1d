// Stand-in for react-native-device-info's RNDeviceInfo: it compiles only against the real React Native, so it is a plain
// ReactPackage with no modules.
package com.learnium.RNDeviceInfo;

import com.facebook.react.ReactPackage;

public class RNDeviceInfo implements ReactPackage {
}
