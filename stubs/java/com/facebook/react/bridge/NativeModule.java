// Stand-in for React Native's NativeModule: React Native's bridge is Android-only native code.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
