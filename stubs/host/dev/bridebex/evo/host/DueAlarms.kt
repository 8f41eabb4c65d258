/*
 * Stand-in for the system's alarm delivery: Robolectric's AlarmManager keeps the alarms that app
 * code sets but delivers none by itself. The start calls fire() as time passes; each alarm whose
 * time has come (wall-clock alarms by the current time, elapsed ones by elapsedRealtime) has its
 * PendingIntent sent, once.
 */
package dev.bridebex.evo.host

import android.app.AlarmManager
import android.content.Context
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

object DueAlarms {
  fun fire(context: Context) {
    val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    for (alarm in alarms.scheduledAlarms) {
      val wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
      val now = if (wallClock) System.currentTimeMillis() else SystemClock.elapsedRealtime()
      if (alarm.triggerAtMs <= now) alarms.fireAlarm(alarm)
    }
  }
}
