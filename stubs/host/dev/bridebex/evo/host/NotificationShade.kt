/*
 * Stand-in for the user at the notification shade: lists what the app has posted (Robolectric's
 * NotificationManager keeps it) and presses a notification or one of its action buttons by sending
 * the PendingIntent the app gave it. The start's `!press` line calls it.
 */
package dev.bridebex.evo.host

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.robolectric.Shadows.shadowOf

object NotificationShade {
  /** One line per posted notification: `notification <tag or id> <title>: <text> [actions]`. */
  fun lines(context: Context): List<String> =
    context.getSystemService(NotificationManager::class.java)!!.activeNotifications.map {
      val n = it.notification
      val actions = n.actions.orEmpty().joinToString("|") { a -> a.title.toString() }
      "notification ${it.tag ?: it.id} ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
        "${n.extras.getCharSequence(Notification.EXTRA_TEXT)} [$actions]"
    }

  /** Presses the action titled [action] of the notification [key] (tag or id), or the notification itself. */
  fun press(context: Context, key: String, action: String?): Boolean {
    val posted = context.getSystemService(NotificationManager::class.java)!!.activeNotifications
      .firstOrNull { (it.tag ?: it.id.toString()) == key } ?: return false
    val intent = if (action == null) {
      posted.notification.contentIntent
    } else {
      posted.notification.actions.orEmpty().firstOrNull { it.title.toString() == action }?.actionIntent
    } ?: return false
    intent.send()
    // The shade closes after a tap, and an auto-cancel notification goes with it.
    if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) {
      context.getSystemService(NotificationManager::class.java)!!.cancel(posted.tag, posted.id)
    }
    return true
  }
}
