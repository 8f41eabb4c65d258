/*
 * Robolectric tests for the reminders module. It turns a JSON list of items, plus optional label
 * overrides, into AlarmManager alarms, posts a notification when an alarm fires, and queues the
 * user's responses until they are taken. Each test walks that loop: schedule, fire alarms through
 * the shadow AlarmManager, idle the main looper so the posted work runs, send a notification
 * action, then drain the response queue. Taking empties the queue, so a test reads it once per
 * expected response.
 */
package dev.bridebex.evo

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import dev.bridebex.evo.start.Js
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ItemRemindersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Getters resolve the shadows on each access, so they always follow the current test's
     * application.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Items and labels travel as one two-element JSON argument list. The labels default to an
     * empty object, so the default texts apply.
     */
    private fun schedule(items: String, labels: String = "{}") =
        Js.call("BridebexReminders", "schedule", "[$items,$labels]")

    /** Delivers every pending alarm at once, as if its time had come. */
    private fun fireAll() {
        // Firing an alarm only queues its delivery on the main looper. Without idle() no
        // notification would be posted yet.
        alarms.scheduledAlarms.forEach(alarms::fireAlarm)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() fails on zero matches and on duplicates, so each use also proves that one item
     * produced exactly one notification.
     */
    private fun posted(text: String): Notification =
        notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TEXT) == text }

    /**
     * Strips the "resolve " prefix so the rest parses as a JSON array of responses.
     */
    private fun responses() = JSONArray(Js.call("BridebexReminders", "takeResponses", "[]")!!.removePrefix("resolve "))

    @Test
    fun scheduledTaskFiresAndItsCompletionIsTakenOnce() {
        Js.reactContext()
        val now = System.currentTimeMillis()
        assertEquals(
            "resolve 2",
            schedule(
                """[{"id":"t1","title":"Pay rent","fireAt":${now + 800},"kind":"task","timeZone":"Asia/Shanghai"},
                   {"id":"e1","title":"Dentist","fireAt":${now + 900},"kind":"event"},
                   {"id":"x","title":"No time"}, {"title":"No id","fireAt":${now + 60_000}}]""",
            ),
        )
        // Four items but an answer of 2 and two alarms. The item with no fireAt and the one with
        // no id are skipped.
        assertEquals(2, alarms.scheduledAlarms.size)
        Js.system("!wait 1000")
        val task = posted("Pay rent")
        // Only the task kind carries actions, two of them. The event has none, hence the null-safe
        // size of 0.
        assertEquals(2, task.actions.size)
        assertEquals(0, posted("Dentist").actions?.size ?: 0)
        Js.system("!press t1 Complete")
        val taken = responses()
        assertEquals(1, taken.length())
        assertEquals("t1", taken.getJSONObject(0).getString("id"))
        assertEquals("complete", taken.getJSONObject(0).getString("action"))
        // The response time is at or after the task's fire time.
        assertTrue(taken.getJSONObject(0).getDouble("at") >= now + 800)
        // A second take returns an empty array, because each response is handed over once.
        assertEquals(0, responses().length())
    }

    @Test
    fun scheduleReplacesThePendingSetAndDropsPastItems() {
        val now = System.currentTimeMillis()
        schedule("""[{"id":"old","title":"Old","fireAt":${now + 60_000}}]""")
        // The count of 2 includes "past", yet only one alarm remains afterwards. "old" is
        // cancelled, and an item whose fireAt has already gone by gets no alarm.
        assertEquals("resolve 2", schedule("""[{"id":"new","title":"New","fireAt":${now + 60_000}},
            {"id":"past","title":"Past","fireAt":${now - 1_000}}]"""))
        assertEquals(now + 60_000, alarms.scheduledAlarms.single().triggerAtMs)
        fireAll()
        // Firing every pending alarm posts only "New", so no alarm for "old" survived the
        // replacement.
        assertEquals(listOf("New"), notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
    }

    @Test
    fun snoozeFiresAgainLaterAndLabelsReplaceTheTexts() {
        val now = System.currentTimeMillis()
        schedule(
            """[{"id":"t","title":"Water plants","fireAt":${now + 60_000},"kind":"task"}]""",
            """{"title":"Due","snooze":"Later"}""",
        )
        fireAll()
        val first = posted("Water plants")
        // The labels object overrides the notification title, and below it the snooze button text.
        assertEquals("Due", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Complete", "Later"), first.actions.map { it.title.toString() })
        // Action 1 is the snooze button. Sending it and idling dismisses the notification and
        // leaves one new alarm.
        first.actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notifications.size())
        val snoozedAt = alarms.scheduledAlarms.single().triggerAtMs
        // The window sits up to 5 seconds below SNOOZE_MS, allowing for time spent between the
        // send and this check.
        assertTrue(snoozedAt - System.currentTimeMillis() in ItemLocalReminders.SNOOZE_MS - 5_000..ItemLocalReminders.SNOOZE_MS)
        // The app hands its items over again, this one's own time now past: the snooze stays.
        schedule("""[{"id":"t","title":"Water plants","fireAt":${now - 1_000},"kind":"task"}]""")
        // The exact trigger time is compared, so the snooze alarm was neither re-armed with a
        // fresh delay nor dropped.
        assertEquals(snoozedAt, alarms.scheduledAlarms.single().triggerAtMs)
        fireAll()
        assertEquals(1, notifications.size())
        // The snooze press is recorded as a response, even though the same reminder fired again.
        assertEquals("snooze", responses().getJSONObject(0).getString("action"))
    }

    @Test
    fun tappingTheNotificationOpensTheAppAndIsRecorded() {
        schedule("""[{"id":"e","title":"Call","fireAt":${System.currentTimeMillis() + 60_000}}]""")
        fireAll()
        // The tap intent starts ItemReminderOpenActivity; the test captures it and builds that
        // activity from it.
        posted("Call").contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        val opener = Robolectric.buildActivity(ItemReminderOpenActivity::class.java, tap).setup().get()
        // The opener finishes at once and forwards to MainActivity, recording an "open" response
        // on the way.
        assertTrue(opener.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(opener).nextStartedActivity.component?.className)
        assertEquals("open", responses().getJSONObject(0).getString("action"))
    }

    @Test
    fun statusFollowsTheNotificationGrant() {
        // Without the POST_NOTIFICATIONS grant, status reports the feature as supported but not
        // allowed.
        assertEquals("""resolve {"supported":true,"allowed":false}""", Js.call("BridebexReminders", "status", "[]"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("resolve true", Js.call("BridebexReminders", "requestPermission", "[]"))
        notifications.setNotificationsEnabled(false)
        // A granted permission is not enough. With notifications disabled in NotificationManager,
        // requestPermission answers false.
        assertEquals("resolve false", Js.call("BridebexReminders", "requestPermission", "[]"))
    }
}
