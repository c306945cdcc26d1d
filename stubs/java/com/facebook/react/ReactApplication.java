// Stand-in for React Native's ReactApplication: React Native's bridge is Android-only native code.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
