/*
 * Stand-in for React Native (see README): only what RNKeenAsr and its example call. The real bridge
 * and JavaScript engine are native Android libraries that cannot run on a JVM.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/** What React Native asks for the native modules and view managers that a library offers. */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
