// Stand-in for react-native-facebook-login's FacebookLoginPackage: it compiles only against the real React Native, so it is a plain
// ReactPackage with no modules.
package com.magus.fblogin;

import com.facebook.react.ReactPackage;

public class FacebookLoginPackage implements ReactPackage {
}
