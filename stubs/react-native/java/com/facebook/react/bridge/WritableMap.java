/*
 * Stand-in for React Native (see README): only what RNKeenAsr and its example call. The real bridge
 * and JavaScript engine are native Android libraries that cannot run on a JVM.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

/** A JavaScript object built by a module. */
public interface WritableMap {
    void putString(String key, String value);

    void putDouble(String key, double value);

    void putMap(String key, WritableMap value);

    /** The object as JavaScript sees it: nested maps become nested HashMaps. */
    HashMap<String, Object> toHashMap();
}
