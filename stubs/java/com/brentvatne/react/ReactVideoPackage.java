// Stand-in for react-native-video's ReactVideoPackage: it compiles only against the real React Native, so it is a plain
// ReactPackage with no modules.
package com.brentvatne.react;

import com.facebook.react.ReactPackage;

public class ReactVideoPackage implements ReactPackage {
}
