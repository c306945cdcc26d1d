// Stand-in for react-native-keep-awake's KCKeepAwakePackage: it compiles only against the real React Native, so it is a plain
// ReactPackage with no modules.
package com.corbt.keepawake;

import com.facebook.react.ReactPackage;

public class KCKeepAwakePackage implements ReactPackage {
}
