// Stand-in for React Native's ReadableMap: React Native's bridge is Android-only native code.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    int getInt(String name);

    boolean getBoolean(String name);
}
