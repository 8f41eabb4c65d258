/*
 * Robolectric tests for the home-screen actions module. One test turns a JSON list of quick
 * actions into dynamic launcher shortcuts. The other redraws a placed quick-note widget from a
 * snapshot string and checks that broken JSON leaves the last drawing in place. Results are read
 * back through the shadows of ShortcutManager and AppWidgetManager.
 */
package dev.bridebex.evo

import android.appwidget.AppWidgetManager
import android.content.pm.ShortcutManager
import android.widget.TextView
import dev.bridebex.evo.start.Js
import dev.bridebex.evo.widget.QuickNoteWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActionsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun quickActionsBecomeShortcutsOpeningTheirLink() {
        val answer = Js.call(
            "BridebexHomeActions",
            "setQuickActions",
            """[[{"id":"note","title":"Note"},{"id":"weather","title":"Weather"},
                 {"id":"scan","title":" "},{"id":"search","title":"Search"}]]""",
        )
        assertEquals("resolve true", answer)
        // Sorting by rank fixes the order. The "weather" entry and the blank-titled "scan" entry
        // produce no shortcut, so only two remain.
        val shortcuts = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.sortedBy { it.rank }
        assertEquals(listOf("quick_note", "quick_search"), shortcuts.map { it.id })
        val intent = shortcuts[0].intent!!
        assertEquals("bridebex://quick/note?source=shortcut", intent.dataString)
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // Search was fourth in the input (index 3) and keeps that rank, not its place among the
        // kept shortcuts.
        assertEquals(3, shortcuts[1].rank)
    }

    @Test
    fun widgetSnapshotRedrawsAPlacedWidgetAndRefusesBrokenJson() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(QuickNoteWidgetProvider::class.java, R.layout.widget_quick_note))
        // A hidden view reads as null, so one list can check both the shown texts and the hidden
        // placeholder.
        fun text(id: Int) = view.findViewById<TextView>(id)!!.let { if (it.visibility == android.view.View.VISIBLE) it.text.toString() else null }
        assertEquals("Sign in to see your to-dos", text(R.id.todos_empty))

        val snapshot = """{"signedIn":true,"todos":["Buy milk","Call Li","Book train","Pay rent"]}"""
        // Quoting makes the snapshot arrive as one string argument rather than as an object.
        assertEquals("resolve true", Js.call("BridebexHomeActions", "writeWidgetSnapshot", "[${org.json.JSONObject.quote(snapshot)}]"))
        // Four to-dos fill only three rows. The fourth shows only in the count of 4, and the
        // empty-state text is hidden.
        assertEquals(listOf("Buy milk", "Call Li", "Book train", "4", null),
            listOf(R.id.todo_1, R.id.todo_2, R.id.todo_3, R.id.todos_count, R.id.todos_empty).map(::text))

        // The malformed snapshot answers false, and the widget below still shows the previous
        // snapshot.
        assertEquals("resolve false", Js.call("BridebexHomeActions", "writeWidgetSnapshot", "[\"{todos: [\"]"))
        assertEquals("Buy milk", text(R.id.todo_1))
    }
}
