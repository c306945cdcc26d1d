// Stand-in for React Native's WritableArray: React Native's bridge is Android-only native code.
package com.facebook.react.bridge;

public interface WritableArray {
    void pushMap(WritableMap map);
}
