// Stand-in for React Native's LifecycleEventListener: React Native's bridge is Android-only native code.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
