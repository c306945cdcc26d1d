// Stand-in for React Native's Callback: React Native's bridge is Android-only native code.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
