/*
 * Stand-in for React Native (see README): only what RNKeenAsr and its example call. The real bridge
 * and JavaScript engine are native Android libraries that cannot run on a JVM.
 */
package com.facebook.react.uimanager;

/** A native view that JavaScript can render; RNKeenAsr offers none. */
public abstract class ViewManager {
}
