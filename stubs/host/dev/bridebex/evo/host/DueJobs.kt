/*
 * Stand-in for the system's job runner: Robolectric's JobScheduler keeps the jobs that app code
 * schedules but runs none. The start calls run() as time passes. An app's pending job is due once
 * its minimum latency has passed since it was scheduled (seen here) and its network is there (the
 * start's device is never low on battery or storage); then its JobService is created and given
 * onStartJob. The job ends when the service calls jobFinished (or onStartJob returns false): the
 * service is destroyed and a one-off job leaves the scheduler. A running job that the app cancels
 * or schedules anew is stopped with onStopJob.
 */
package dev.bridebex.evo.host

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import java.util.IdentityHashMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object DueJobs {
  private class Running(val job: JobInfo, val params: JobParameters, val service: ServiceController<out JobService>)

  private var context: Context? = null
  private val scheduledAt = IdentityHashMap<JobInfo, Long>()
  private val running = mutableMapOf<Int, Running>()

  fun run(context: Context) {
    if (this.context !== context) {
      this.context = context
      scheduledAt.clear()
      running.clear()
    }
    val scheduler = context.getSystemService(JobScheduler::class.java)!!
    fun pending() = scheduler.allPendingJobs.filter { it.service.packageName == context.packageName }
    val now = SystemClock.elapsedRealtime()
    for ((id, job) in running.toList()) {
      val service = job.service.get()
      when {
        pending().none { it === job.job } -> service.onStopJob(job.params)
        shadowOf(service).isJobFinished -> if (!job.job.isPeriodic) scheduler.cancel(id)
        else -> continue
      }
      running.remove(id)
      job.service.destroy()
    }
    for (job in pending()) {
      if (job.id in running) continue
      val since = scheduledAt.getOrPut(job) { now }
      if (now - since < (if (job.isPeriodic) job.intervalMillis else job.minLatencyMillis)) continue
      if (!networkReady(context, job)) continue
      scheduledAt[job] = now
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(job.service.className) as Class<JobService>
      val service = Robolectric.buildService(type, Intent().setComponent(job.service)).create()
      val network = context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork
      val params = JobParameters(null, null, job.id, job.extras, job.transientExtras, job.clipData,
        job.clipGrantFlags, false, job.isExpedited, job.isUserInitiated, null, null, network)
      if (service.get().onStartJob(params)) {
        running[job.id] = Running(job, params, service)
      } else {
        if (!job.isPeriodic) scheduler.cancel(job.id)
        service.destroy()
      }
    }
  }

  private fun networkReady(context: Context, job: JobInfo): Boolean {
    if (job.networkType == JobInfo.NETWORK_TYPE_NONE) return true
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    @Suppress("DEPRECATION")
    val connected = connectivity.activeNetworkInfo?.isConnected == true
    return connected && (job.networkType != JobInfo.NETWORK_TYPE_UNMETERED || !connectivity.isActiveNetworkMetered)
  }
}
