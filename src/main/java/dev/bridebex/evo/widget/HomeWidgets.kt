package dev.bridebex.evo.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import dev.bridebex.evo.MainActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * The home screen's entry points: the quick actions (launcher shortcuts and widget buttons) and the
 * snapshot that the to-do widget shows.
 *
 * The snapshot is the JSON object the app writes through BridebexHomeActions.writeWidgetSnapshot,
 * at its smallest: `{"signedIn": true, "todos": ["Buy milk", "Call Li"]}`. The widget lists the
 * first three titles and counts them all; signed out (or no snapshot yet) it asks to sign in.
 */
object HomeWidgets {
    /** The quick actions that the app accepts; each has its ic_shortcut_ icon. */
    val ACTIONS = setOf("note", "record", "scan", "search")

    const val SCHEME = "bridebex"
    private const val PREFS = "bridebex_home_widgets"
    private const val SNAPSHOT_KEY = "snapshot"

    /**
     * Opens MainActivity on the quick action [id] as the link `bridebex://quick/<id>?source=<source>`,
     * which JavaScript reads as the launch (or new) intent's URL.
     */
    fun quickIntent(context: Context, id: String, source: String): Intent =
        Intent(
            Intent.ACTION_VIEW,
            Uri.Builder().scheme(SCHEME).authority("quick").appendPath(id)
                .appendQueryParameter("source", source).build(),
            context,
            MainActivity::class.java,
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

    /** Stores [json] as the snapshot and redraws the placed widgets; false if it is not a JSON object. */
    fun write(context: Context, json: String): Boolean {
        try {
            JSONObject(json)
        } catch (_: JSONException) {
            return false
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(SNAPSHOT_KEY, json).commit()
        refresh(context)
        return true
    }

    /** The stored snapshot, or an empty one. */
    fun snapshot(context: Context): JSONObject =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SNAPSHOT_KEY, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    private fun refresh(context: Context) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        val placed = manager.getAppWidgetIds(ComponentName(context, QuickNoteWidgetProvider::class.java))
        if (placed.isNotEmpty()) manager.updateAppWidget(placed, QuickNoteWidgetProvider.views(context))
    }
}
