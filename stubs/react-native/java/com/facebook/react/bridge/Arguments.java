/*
 * Stand-in for React Native (see README): only what RNKeenAsr and its example call. The real bridge
 * and JavaScript engine are native Android libraries that cannot run on a JVM.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Builds the values that cross between Java and JavaScript. */
public class Arguments {

    public static WritableMap createMap() {
        return new WritableMap() {
            private final HashMap<String, Object> values = new HashMap<>();

            @Override
            public void putString(String key, String value) {
                values.put(key, value);
            }

            @Override
            public void putDouble(String key, double value) {
                values.put(key, value);
            }

            @Override
            public void putMap(String key, WritableMap value) {
                values.put(key, value.toHashMap());
            }

            @Override
            public HashMap<String, Object> toHashMap() {
                return new HashMap<>(values);
            }
        };
    }

    /** A JavaScript array of strings, as JavaScript would pass it. */
    public static ReadableArray fromList(List<String> list) {
        // React Native's fromList takes a list of any supported values and returns a
        // WritableArray, but this stub holds only strings, kept in a copy of list.
        final List<String> values = new ArrayList<>(list);
        return new ReadableArray() {
            @Override
            public int size() {
                return values.size();
            }

            @Override
            public String getString(int index) {
                return values.get(index);
            }
        };
    }
}
