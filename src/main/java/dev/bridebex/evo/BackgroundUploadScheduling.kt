/*
 * Schedules and cancels one persisted JobScheduler job under a fixed id. The job runs
 * BackgroundUploadJobService once any network is available and the battery is not low.
 */
package dev.bridebex.evo

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object BackgroundUploadScheduling {
  /**
   * Because the id is fixed, a new schedule replaces any pending job and cancel can find it.
   */
  const val JOB_ID = 0x4D42_5550

  fun schedule(context: Context, delayMs: Long) {
    val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
      ?: return
    val job = JobInfo.Builder(
      JOB_ID,
      ComponentName(context, BackgroundUploadJobService::class.java),
    )
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setRequiresBatteryNotLow(true)
      .setMinimumLatency(delayMs.coerceAtLeast(0))
      .setBackoffCriteria(15L * 60L * 1000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
      .setPersisted(true)
      .build()
    // Scheduling errors are swallowed, so callers cannot tell whether the job was registered.
    try {
      scheduler.schedule(job)
    } catch (e: RuntimeException) {
    }
  }

  fun cancel(context: Context) {
    val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
      ?: return
    scheduler.cancel(JOB_ID)
  }
}
