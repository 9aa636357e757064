/*
 * Stand-in for React Native (see README): only what RNKeenAsr and its example call. The real bridge
 * and JavaScript engine are native Android libraries that cannot run on a JVM.
 */
package com.facebook.react.bridge;

/** Settles the JavaScript promise that a @ReactMethod call returned. */
public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);
}
