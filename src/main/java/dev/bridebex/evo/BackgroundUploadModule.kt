/*
 * Exposes upload control to JavaScript as BridebexBackgroundUpload: it schedules and cancels the
 * job through BackgroundUploadScheduling, starts the foreground service and reports power state.
 */
package dev.bridebex.evo

import android.content.Context
import android.os.PowerManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BackgroundUploadModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "BridebexBackgroundUpload"

  @ReactMethod
  fun schedule(delayMs: Double, promise: Promise) {
    BackgroundUploadScheduling.schedule(
      reactApplicationContext.applicationContext,
      delayMs.toLong(),
    )
    promise.resolve(null)
  }

  @ReactMethod
  fun cancel(promise: Promise) {
    BackgroundUploadScheduling.cancel(reactApplicationContext.applicationContext)
    promise.resolve(null)
  }

  @ReactMethod
  fun startForegroundUpload(promise: Promise) {
    // Resolves the boolean from the service's start, which is also true when the service was
    // already running.
    promise.resolve(
      BackgroundUploadForegroundService.start(reactApplicationContext.applicationContext),
    )
  }

  @ReactMethod
  fun environment(promise: Promise) {
    val power = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
    promise.resolve(
      Arguments.createMap().apply {
        // False when the PowerManager is unavailable.
        putBoolean("lowPowerMode", power?.isPowerSaveMode == true)
        // Always reported as available on Android.
        putBoolean("protectedDataAvailable", true)
      },
    )
  }
}
