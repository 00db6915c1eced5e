// Stand-in for React Native's ViewManager (see stubs/com/facebook/react/bridge/Bridge.kt).
package com.facebook.react.uimanager

/**
 * This is empty here; React Native's ViewManager declares abstract members.
 */
abstract class ViewManager<T, C>
