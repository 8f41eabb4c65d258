// Stand-in for the React Native runtime: loadReactNative loads the native libraries in a real
// app; this JVM has none to load, so it only records that it ran.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile var loaded = false
    private set

  @JvmStatic fun loadReactNative(context: Context) {
    loaded = true
  }
}
