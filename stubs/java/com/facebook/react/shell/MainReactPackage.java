// Stand-in for React Native's MainReactPackage: it compiles only against the real React Native, so it is a plain
// ReactPackage with no modules.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
