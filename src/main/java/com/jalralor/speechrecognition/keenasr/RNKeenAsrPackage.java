/*
 * Gives React Native exactly one native module, a new RNKeenAsrModule bound to the given
 * application context on every call, and an empty list of view managers.
 */
package com.jalralor.speechrecognition.keenasr;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the speech recognition module with React Native. It offers no views.
 */
public class RNKeenAsrPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Tests take element 0 and cast it to RNKeenAsrModule, so this must stay the first entry.
        modules.add(new RNKeenAsrModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
