// Stand-in for the React Native runtime: runs work on Android's main looper.
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

object UiThreadUtil {
  private val handler by lazy { Handler(Looper.getMainLooper()) }

  @JvmStatic fun isOnUiThread() = Looper.myLooper() == Looper.getMainLooper()

  @JvmStatic fun runOnUiThread(runnable: Runnable) {
    handler.post(runnable)
  }

  @JvmStatic fun runOnUiThread(runnable: Runnable, delayInMs: Long) {
    handler.postDelayed(runnable, delayInMs)
  }
}
