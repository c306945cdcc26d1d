// Stand-in for React Native's WritableNativeArray: React Native's bridge is Android-only native
// code. A plain list that the JS side reads back.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public void pushMap(WritableMap map) {
        add(map);
    }
}
