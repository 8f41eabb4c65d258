/*
 * Keeps the in-app language choice in a private shared-preferences file and turns it, or the
 * device's ranked locale list, into one yes/no Chinese decision. chosen is read first by
 * speaksChinese, which localized calls, so every string fetched through the wrapped context
 * follows the same rule.
 */
package dev.bridebex.evo

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/**
 * Resolves one locale for every platform-owned user-facing string so screens,
 * notifications and widgets do not diverge. The explicit in-app selection
 * always wins; otherwise the first supported entry of the device's ranked
 * language list decides. Resolution order for the system case: zh → Chinese;
 * en → English; no supported entry → Chinese.
 */
object AppLocale {
  /**
   * AppLocaleModule writes KEY into this same preferences file, so renaming either constant loses
   * any stored choice.
   */
  const val PREFERENCES = "bridebex_app_locale"
  const val KEY = "locale"

  /** The explicit in-app choice ("zh" / "en"), or null to follow the system. */
  fun chosen(context: Context): String? =
    when (val code = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null)) {
      "zh", "en" -> code
      else -> null
    }

  /** True when Chinese is preferred: explicit Chinese, or system ranked Chinese first. */
  fun speaksChinese(context: Context): Boolean {
    chosen(context)?.let { return it == "zh" }
    val locales = context.resources.configuration.locales
    // Only the first zh or en entry counts: for a list of fr, en, zh the loop skips fr and returns
    // false at en.
    for (i in 0 until locales.size()) {
      val language = locales[i].language
      if (language == "zh") return true
      if (language == "en") return false
    }
    // No supported language among the system list — default to Chinese.
    return true
  }

  /**
   * A localized [context] for `getString` in foreground services/workers that
   * have no Activity context.
   */
  fun localized(context: Context): Context {
    // Works on a copy of the configuration, so only the returned context carries the changed
    // locale.
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(if (speaksChinese(context)) Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH)
    return context.createConfigurationContext(configuration)
  }
}
