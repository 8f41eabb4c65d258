// Stand-in for the React Native runtime: the host. start() builds the React context and its
// module registry from the package list (there is no JavaScript engine: the start and the tests
// play JavaScript's part), then tells the listeners on the main looper.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import java.util.concurrent.CopyOnWriteArrayList

class ReactHostImpl(
  private val context: Context,
  private val packages: List<ReactPackage>,
) : ReactHost {
  private val listeners = CopyOnWriteArrayList<ReactInstanceEventListener>()

  @Volatile
  override var currentReactContext: ReactContext? = null
    private set

  @Synchronized
  override fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    reactContext.initializeModules(packages)
    currentReactContext = reactContext
    UiThreadUtil.runOnUiThread { listeners.forEach { it.onReactContextInitialized(reactContext) } }
  }

  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.add(listener)
  }

  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.remove(listener)
  }

  override fun onHostResume(activity: Activity) {
    start()
    currentReactContext?.setCurrentActivity(activity)
  }

  override fun onHostDestroy(activity: Activity) {
    val reactContext = currentReactContext ?: return
    if (reactContext.currentActivity === activity) reactContext.setCurrentActivity(null)
  }
}
