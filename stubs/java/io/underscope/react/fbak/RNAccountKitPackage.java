// Stand-in for react-native-facebook-account-kit's RNAccountKitPackage: it compiles only against the real React Native, so it is a plain
// ReactPackage with no modules.
package io.underscope.react.fbak;

import com.facebook.react.ReactPackage;

public class RNAccountKitPackage implements ReactPackage {
}
