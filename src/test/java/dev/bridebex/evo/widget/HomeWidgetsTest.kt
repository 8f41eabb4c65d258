/*
 * Checks the home-screen widgets under Robolectric: a widget is created through the shadow
 * AppWidgetManager, then its inflated view is read after HomeWidgets.write pushes JSON state, or
 * clicked to see which activity starts. The language preference is stored before the widget
 * exists, so the first render already uses it.
 */
package dev.bridebex.evo.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import dev.bridebex.evo.AppLocale
import dev.bridebex.evo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeWidgetsTest {
    /**
     * Both are getters, so they are read again on each use rather than kept from when the test
     * object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    @Test
    fun signedInWithoutTodosSaysSoInTheChosenLanguage() {
        // commit writes synchronously, so the chosen language is already stored when the widget is
        // created on the next line.
        app.getSharedPreferences(AppLocale.PREFERENCES, 0).edit().putString(AppLocale.KEY, "zh").commit()
        val view = widgets.getViewFor(widgets.createWidget(QuickNoteWidgetProvider::class.java, R.layout.widget_quick_note))
        HomeWidgets.write(app, """{"signedIn":true,"todos":[]}""")
        assertEquals("没有待办事项", view.findViewById<TextView>(R.id.todos_empty)!!.text.toString())
        assertEquals("0", view.findViewById<TextView>(R.id.todos_count)!!.text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.todo_1)!!.visibility)
        // A JSON array instead of an object is expected to make write return false.
        assertFalse(HomeWidgets.write(app, "[1, 2]"))
    }

    @Test
    fun captureButtonsOpenTheirQuickAction() {
        val view = widgets.getViewFor(widgets.createWidget(CaptureWidgetProvider::class.java, R.layout.widget_capture))
        assertEquals("Record", view.findViewById<TextView>(R.id.action_record_label)!!.text.toString())
        view.findViewById<View>(R.id.action_scan)!!.performClick()
        // Clicking the scan button must start an activity whose data is the quick-action link
        // tagged with source=widget.
        assertEquals("bridebex://quick/scan?source=widget", shadowOf(app).nextStartedActivity.dataString)
    }
}
