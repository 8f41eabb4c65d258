// Stand-in for the React Native runtime: what every native module is to the registry.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
  fun initialize() {}
  fun invalidate() {}
}

interface JavaScriptModule

interface ActivityEventListener {
  fun onActivityResult(activity: android.app.Activity, requestCode: Int, resultCode: Int, data: android.content.Intent?)
  fun onNewIntent(intent: android.content.Intent)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: android.app.Activity, requestCode: Int, resultCode: Int, data: android.content.Intent?) {}
  override fun onNewIntent(intent: android.content.Intent) {}
}
