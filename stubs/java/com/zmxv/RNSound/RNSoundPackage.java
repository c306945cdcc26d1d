// Stand-in for react-native-sound's RNSoundPackage: it compiles only against the real React Native, so it is a plain
// ReactPackage with no modules.
package com.zmxv.RNSound;

import com.facebook.react.ReactPackage;

public class RNSoundPackage implements ReactPackage {
}
