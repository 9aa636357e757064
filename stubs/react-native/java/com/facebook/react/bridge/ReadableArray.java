/*
 * Stand-in for React Native (see README): only what RNKeenAsr and its example call. The real bridge
 * and JavaScript engine are native Android libraries that cannot run on a JVM.
 */
package com.facebook.react.bridge;

/** A JavaScript array handed to a module. */
public interface ReadableArray {
    int size();

    String getString(int index);
}
