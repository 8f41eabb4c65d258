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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ItemRemindersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun schedule(items: String, labels: String = "{}") =
        Js.call("BridebexReminders", "schedule", "[$items,$labels]")

    /** Lets [ms] pass and fires the alarms that fell due, as the system would. */
    private fun pass(ms: Long) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        alarms.scheduledAlarms.filter { it.triggerAtMs <= System.currentTimeMillis() }.forEach(alarms::fireAlarm)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun posted(text: String): Notification =
        notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TEXT) == text }

    private fun responses() = JSONArray(Js.call("BridebexReminders", "takeResponses", "[]").removePrefix("resolve "))

    @Test
    fun scheduledTaskFiresAndItsCompletionIsTakenOnce() {
        val now = System.currentTimeMillis()
        assertEquals(
            "resolve 2",
            schedule(
                """[{"id":"t1","title":"Pay rent","fireAt":${now + 60_000},"kind":"task","timeZone":"Asia/Shanghai"},
                   {"id":"e1","title":"Dentist","fireAt":${now + 90_000},"kind":"event"},
                   {"id":"x","title":"No time"}, {"title":"No id","fireAt":${now + 60_000}}]""",
            ),
        )
        assertEquals(2, alarms.scheduledAlarms.size)
        pass(120_000)
        val task = posted("Pay rent")
        assertEquals(2, task.actions.size)
        assertEquals(0, posted("Dentist").actions?.size ?: 0)
        task.actions.single { it.title == "Complete" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val taken = responses()
        assertEquals(1, taken.length())
        assertEquals("t1", taken.getJSONObject(0).getString("id"))
        assertEquals("complete", taken.getJSONObject(0).getString("action"))
        assertTrue(taken.getJSONObject(0).getDouble("at") >= now + 120_000)
        assertEquals(0, responses().length())
        assertEquals(null, notifications.getNotification("t1", 4110))
    }

    @Test
    fun scheduleReplacesThePendingSetAndDropsPastItems() {
        val now = System.currentTimeMillis()
        schedule("""[{"id":"old","title":"Old","fireAt":${now + 60_000}}]""")
        assertEquals("resolve 2", schedule("""[{"id":"new","title":"New","fireAt":${now + 60_000}},
            {"id":"past","title":"Past","fireAt":${now - 1_000}}]"""))
        assertEquals(1, alarms.scheduledAlarms.size)
        pass(60_000)
        assertEquals(listOf("New"), notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
    }

    @Test
    fun snoozeFiresAgainLaterAndLabelsReplaceTheTexts() {
        val now = System.currentTimeMillis()
        schedule(
            """[{"id":"t","title":"Water plants","fireAt":${now + 1_000},"kind":"task"}]""",
            """{"title":"Due","snooze":"Later"}""",
        )
        pass(1_000)
        val first = posted("Water plants")
        assertEquals("Due", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Complete", "Later"), first.actions.map { it.title.toString() })
        first.actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notifications.size())
        assertEquals(now + 1_000 + ItemLocalReminders.SNOOZE_MS, alarms.scheduledAlarms.single().triggerAtMs)
        pass(ItemLocalReminders.SNOOZE_MS)
        assertEquals(1, notifications.size())
        assertEquals("snooze", responses().getJSONObject(0).getString("action"))
    }

    @Test
    fun tappingTheNotificationOpensTheAppAndIsRecorded() {
        schedule("""[{"id":"e","title":"Call","fireAt":${System.currentTimeMillis() + 1_000}}]""")
        pass(1_000)
        posted("Call").contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals("open", responses().getJSONObject(0).getString("action"))
    }

    @Test
    fun statusFollowsTheNotificationGrant() {
        assertEquals("""resolve {"supported":true,"allowed":false}""", Js.call("BridebexReminders", "status", "[]"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("resolve true", Js.call("BridebexReminders", "requestPermission", "[]"))
        notifications.setNotificationsEnabled(false)
        assertEquals("resolve false", Js.call("BridebexReminders", "requestPermission", "[]"))
    }
}
