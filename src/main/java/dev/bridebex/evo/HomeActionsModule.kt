/*
 * Bridges JavaScript to Android home-screen features: setQuickActions turns an array of maps into
 * dynamic launcher shortcuts, and writeWidgetSnapshot hands a JSON string to HomeWidgets.write.
 * Both methods resolve their promise with false on any exception instead of rejecting, so failures
 * reach JavaScript as a false result rather than an error.
 */
package dev.bridebex.evo

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import dev.bridebex.evo.widget.HomeWidgets

class HomeActionsModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "BridebexHomeActions"

    @ReactMethod
    fun setQuickActions(items: ReadableArray, promise: Promise) {
        try {
            val shortcuts = buildList<ShortcutInfoCompat> {
            for (index in 0 until items.size()) {
                val item = items.getMap(index) ?: continue
                // Entries whose id is not in HomeWidgets.ACTIONS, or whose title is missing or
                // blank, are skipped without any error.
                val id = item.getString("id")?.takeIf { it in HomeWidgets.ACTIONS } ?: continue
                val title = item.getString("title")?.takeIf { it.isNotBlank() } ?: continue
                // Rank is the entry's original array index, so skipped entries leave gaps: valid
                // items at 0 and 2 get ranks 0 and 2, and each shortcut id is the action id
                // prefixed with quick_.
                add(
                    ShortcutInfoCompat.Builder(context, "quick_$id")
                        .setShortLabel(title)
                        .setLongLabel(title)
                        .setIcon(IconCompat.createWithResource(context, icon(id)))
                        .setIntent(HomeWidgets.quickIntent(context, id, "shortcut"))
                        .setRank(index)
                        .build(),
                )
            }
            }
            // Replaces the app's whole set of dynamic shortcuts with this list and forwards the
            // returned boolean to JavaScript.
            promise.resolve(ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts))
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun writeWidgetSnapshot(json: String, promise: Promise) {
        try {
            promise.resolve(HomeWidgets.write(context, json))
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Any id other than note, record or scan falls back to the search icon.
     */
    private fun icon(id: String): Int = when (id) {
        "note" -> R.drawable.ic_shortcut_note
        "record" -> R.drawable.ic_shortcut_record
        "scan" -> R.drawable.ic_shortcut_scan
        else -> R.drawable.ic_shortcut_search
    }
}
