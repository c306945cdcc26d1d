// Stand-in for react-native-orientation's OrientationPackage: it compiles only against the real React Native, so it is a plain
// ReactPackage with no modules.
package com.github.yamill.orientation;

import com.facebook.react.ReactPackage;

public class OrientationPackage implements ReactPackage {
}
