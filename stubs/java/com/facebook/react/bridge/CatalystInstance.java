// Stand-in for React Native's CatalystInstance, the JS side: React Native's bridge is Android-only
// native code. A call on a JavaScript module reaches callFunction(module, method, arguments).
package com.facebook.react.bridge;

import java.lang.reflect.Proxy;

public interface CatalystInstance {
    void callFunction(String module, String method, Object[] arguments);

    default <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                new Class<?>[]{jsInterface}, (proxy, method, args) -> {
                    callFunction(jsInterface.getSimpleName(), method.getName(), args);
                    return null;
                }));
    }
}
