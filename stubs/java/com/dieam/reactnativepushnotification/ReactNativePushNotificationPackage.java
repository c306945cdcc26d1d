// Stand-in for react-native-push-notification's ReactNativePushNotificationPackage: it compiles only against the real React Native, so it is a plain
// ReactPackage with no modules.
package com.dieam.reactnativepushnotification;

import com.facebook.react.ReactPackage;

public class ReactNativePushNotificationPackage implements ReactPackage {
}
