/*
 * Runs the upload as a data-sync foreground service. The static start launches it, and
 * onStartCommand posts a low-importance notification in the app's chosen language before starting
 * one BackgroundUploadHeadlessTask on the UI thread. The task's finish callback, a system timeout
 * or a failed startForeground all lead to stop, which detaches the task, clears the running flag
 * and removes the notification. While the companion's running flag is set, repeated start calls do
 * not launch the service again.
 */
package dev.bridebex.evo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.UiThreadUtil

class BackgroundUploadForegroundService : Service() {
  private var task: BackgroundUploadHeadlessTask? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val notifications = getSystemService(NotificationManager::class.java)
    // System notifications speak the language chosen in-app, not the device language.
    val strings = AppLocale.localized(this)
    // Notification channels exist only from API 26, so older devices skip this step and post the
    // notification without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notifications != null) {
      notifications.createNotificationChannel(
        NotificationChannel(CHANNEL, strings.getString(R.string.upload_channel), NotificationManager.IMPORTANCE_LOW),
      )
    }
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
    } else {
      0
    }
    // If startForeground throws, the service ends at once instead of running the upload without a
    // notification.
    val foregroundStarted = runCatching {
      ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(this), type)
    }
    if (foregroundStarted.isFailure) {
      stop()
      return START_NOT_STICKY
    }
    // A repeated start command while a task exists reuses that task, so only one headless task
    // runs per service instance.
    if (task == null) {
      val headlessTask = BackgroundUploadHeadlessTask(
        application = application,
        trigger = TRIGGER,
        timeoutMs = TASK_TIMEOUT_MS,
      ) { UiThreadUtil.runOnUiThread { stop() } }
      task = headlessTask
      UiThreadUtil.runOnUiThread { headlessTask.start() }
    }
    return START_NOT_STICKY
  }

  /**
   * Called by the system when the foreground service's time allowance runs out.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    stop()
  }

  override fun onDestroy() {
    task?.detach()
    task = null
    running = false
    super.onDestroy()
  }

  private fun stop() {
    task?.detach()
    task = null
    running = false
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  companion object {
    const val TRIGGER = "android-foreground"

    private const val CHANNEL = "bridebex-upload"
    private const val NOTIFICATION_ID = 4108
    /**
     * 25 minutes: 25 × 60 × 1000 = 1,500,000 ms.
     */
    private const val TASK_TIMEOUT_MS = 25L * 60L * 1000L

    @Volatile
    private var running = false

    private fun openApp(context: Context): PendingIntent =
      PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java)
          .setAction(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_LAUNCHER)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )

    private fun notification(context: Context): Notification {
      val strings = AppLocale.localized(context)
      return NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle(strings.getString(R.string.upload_notification))
        .setOngoing(true)
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setContentIntent(openApp(context))
        .build()
    }

    /**
     * Returns true without doing anything while running is set; otherwise it returns whether the
     * start request was accepted.
     */
    fun start(context: Context): Boolean {
      if (running) return true
      runCatching {
        ContextCompat.startForegroundService(
          context,
          Intent(context, BackgroundUploadForegroundService::class.java),
        )
      }
        .onSuccess { running = true }
        .onFailure { running = false }
      return running
    }
  }
}
