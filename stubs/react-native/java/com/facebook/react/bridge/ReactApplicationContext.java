/*
 * Stand-in for React Native (see README): only what RNKeenAsr and its example call. The real bridge
 * and JavaScript engine are native Android libraries that cannot run on a JVM.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The application's context as React Native hands it to modules, with its current activity. */
public class ReactApplicationContext extends ContextWrapper {

    private final List<RCTDeviceEventEmitter> javaScriptListeners = new CopyOnWriteArrayList<>();
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /** Called when an activity comes to the foreground: it becomes the current activity. */
    public void onHostResume(Activity activity) {
        // Unlike React Native, this stub tells no lifecycle listeners.
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Plays JavaScript's DeviceEventEmitter.addListener: the listener gets every emitted event. */
    public void addJavaScriptListener(RCTDeviceEventEmitter listener) {
        javaScriptListeners.add(listener);
    }

    /** Only the device event emitter is served; its events reach the JavaScript listeners. */
    public <T> T getJSModule(Class<T> jsInterface) {
        RCTDeviceEventEmitter emitter = (eventName, data) -> {
            for (RCTDeviceEventEmitter listener : javaScriptListeners) {
                listener.emit(eventName, data);
            }
        };
        // Any interface but RCTDeviceEventEmitter makes this cast throw ClassCastException,
        // whereas React Native returns a module for every JavaScript module interface.
        return jsInterface.cast(emitter);
    }
}
