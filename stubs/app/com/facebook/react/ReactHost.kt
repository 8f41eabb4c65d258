// Stand-in for the React Native runtime: the host that owns the React instance.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

interface ReactInstanceEventListener {
  fun onReactContextInitialized(context: ReactContext)
}

interface ReactHost {
  val currentReactContext: ReactContext?
  fun start()
  fun addReactInstanceEventListener(listener: ReactInstanceEventListener)
  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener)
  fun onHostResume(activity: android.app.Activity)
  fun onHostDestroy(activity: android.app.Activity)
}

interface ReactApplication {
  val reactHost: ReactHost
}
