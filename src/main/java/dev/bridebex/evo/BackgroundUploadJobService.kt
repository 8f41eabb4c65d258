/*
 * Runs the upload as a scheduled job. onStartJob keeps the parameters and starts a headless task
 * with a nine-minute limit; it returns true because the work continues after it returns. onStopJob
 * detaches the task and returns true to ask for a retry.
 */
package dev.bridebex.evo

import android.app.job.JobParameters
import android.app.job.JobService
import com.facebook.react.bridge.UiThreadUtil

class BackgroundUploadJobService : JobService() {
  private var params: JobParameters? = null
  private var task: BackgroundUploadHeadlessTask? = null

  override fun onStartJob(params: JobParameters): Boolean {
    this.params = params
    val headlessTask = BackgroundUploadHeadlessTask(
      application = application,
      trigger = null,
      timeoutMs = TASK_TIMEOUT_MS,
    ) { finish() }
    task = headlessTask
    UiThreadUtil.runOnUiThread { headlessTask.start() }
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean {
    task?.detach()
    task = null
    return true
  }

  private fun finish() {
    // Clearing params first ensures jobFinished runs at most once, and it never asks for a
    // reschedule.
    val current = params ?: return
    params = null
    task = null
    jobFinished(current, false)
  }

  private companion object {
    const val TASK_TIMEOUT_MS = 9L * 60L * 1000L
  }
}
