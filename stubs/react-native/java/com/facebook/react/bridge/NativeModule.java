/*
 * Stand-in for React Native (see README): only what RNKeenAsr and its example call. The real bridge
 * and JavaScript engine are native Android libraries that cannot run on a JVM.
 */
package com.facebook.react.bridge;

/** A module that JavaScript finds under its name. */
public interface NativeModule {
    String getName();
}
