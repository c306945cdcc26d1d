// Stand-in for React Native's ReactInstanceManager: React Native's bridge is Android-only native
// code. It makes the React context once, synchronously, with every package's native modules and
// view managers, and finds them by name as JavaScript does.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The context is made without a CatalystInstance, so its getJSModule throws until a caller passes
 * one to initializeWithInstance, whereas React Native's manager attaches the JS instance itself
 * while it makes the context.
 */
public class ReactInstanceManager {
    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private final List<ViewManager> mViewManagers = new ArrayList<>();
    private ReactApplicationContext mCurrentReactContext;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mApplicationContext = applicationContext;
        mPackages = packages;
    }

    public void createReactContextInBackground() {
        if (mCurrentReactContext != null) {
            return;
        }
        mCurrentReactContext = new ReactApplicationContext(mApplicationContext);
        for (ReactPackage reactPackage : mPackages) {
            mNativeModules.addAll(reactPackage.createNativeModules(mCurrentReactContext));
            mViewManagers.addAll(reactPackage.createViewManagers(mCurrentReactContext));
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public NativeModule getNativeModule(String name) {
        for (NativeModule module : mNativeModules) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }

    public ViewManager createViewManager(String viewManagerName) {
        for (ViewManager viewManager : mViewManagers) {
            if (viewManager.getName().equals(viewManagerName)) {
                return viewManager;
            }
        }
        return null;
    }
}
