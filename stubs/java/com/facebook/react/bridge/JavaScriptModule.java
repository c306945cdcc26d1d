// Stand-in for React Native's JavaScriptModule: React Native's bridge is Android-only native code.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
