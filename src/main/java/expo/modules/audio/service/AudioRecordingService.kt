/*
 * Picks the Chinese or English text of a recording message: a stored "zh" or "en" app locale wins,
 * then the first such device locale, otherwise Chinese.
 */
package expo.modules.audio.service

import android.content.Context

private const val TAG = "AudioRecordingService"

private fun Context.recordingCopy(chinese: String, english: String): String {
  val storedLocale =
    getSharedPreferences("bridebex_app_locale", Context.MODE_PRIVATE)
      .getString("locale", null)

  // Any other stored value, including null, falls through to the device locale list.
  when (storedLocale) {
    "zh" -> return chinese
    "en" -> return english
  }

  val locales = resources.configuration.locales
  for (index in 0 until locales.size()) {
    when (locales[index].language) {
      "zh" -> return chinese
      "en" -> return english
    }
  }

  return chinese
}
