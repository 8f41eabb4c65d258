/*
 * Exposes two calls to JavaScript as BridebexAppLocale. One stores the in-app language in the
 * preferences that AppLocale reads; the other returns the device's language list synchronously.
 */
package dev.bridebex.evo

import android.content.Context
import android.content.res.Resources
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray

/**
 * Bridge for platform-owned strings: stores the language chosen in-app so
 * native surfaces read it through [AppLocale] instead of the system language.
 */
class AppLocaleModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "BridebexAppLocale"

  @ReactMethod
  fun setAppLocale(locale: String, promise: Promise) {
    // Any value other than zh or en resolves false and leaves the stored choice untouched, so the
    // previous selection stays in force.
    if (locale != "zh" && locale != "en") {
      promise.resolve(false)
      return
    }
    context.getSharedPreferences(AppLocale.PREFERENCES, Context.MODE_PRIVATE)
      .edit().putString(AppLocale.KEY, locale).apply()
    promise.resolve(true)
  }

  /**
   * The device language preferences as BCP-47 tags, most-preferred first.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun systemLanguages(): WritableArray {
    val array = Arguments.createArray()
    // Reads the device-wide configuration rather than this app context's, so the list reflects the
    // system settings.
    val locales = Resources.getSystem().configuration.locales
    for (i in 0 until locales.size()) array.pushString(locales[i].toLanguageTag())
    return array
  }
}
