/*
 * Starts the BridebexBackgroundUpload headless JS task and calls onFinish at most once, when the
 * task ends, fails to start or finds no React host. start uses the current React context if there
 * is one; otherwise it waits for a context to initialize and then runs on the UI thread. detach
 * marks the task finished and drops the listener, so owners call it when they stop to prevent any
 * later callback.
 */
package dev.bridebex.evo

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener

class BackgroundUploadHeadlessTask(
  private val application: Application,
  private val trigger: String?,
  private val timeoutMs: Long,
  private val onFinish: () -> Unit,
) {
  private var finished = false
  private var taskContext: HeadlessJsTaskContext? = null
  private var taskId: Int? = null

  private val listener = object : HeadlessJsTaskEventListener {
    override fun onHeadlessJsTaskStart(taskId: Int) = Unit

    override fun onHeadlessJsTaskFinish(taskId: Int) {
      // Only events for the task id this object started count, because other headless tasks on the
      // same context report to the same listeners.
      if (this@BackgroundUploadHeadlessTask.taskId == taskId) finish()
    }
  }

  fun start() {
    val reactHost = (application as? ReactApplication)?.reactHost
    if (reactHost == null) {
      finish()
      return
    }
    val context = reactHost.currentReactContext
    if (context != null) {
      run(context)
      return
    }
    reactHost.addReactInstanceEventListener(object : ReactInstanceEventListener {
      override fun onReactContextInitialized(initializedContext: ReactContext) {
        reactHost.removeReactInstanceEventListener(this)
        UiThreadUtil.runOnUiThread { this@BackgroundUploadHeadlessTask.run(initializedContext) }
      }
    })
    reactHost.start()
  }

  internal fun run(context: ReactContext) {
    // If detach ran before the React context came up, finished is already true, so the late
    // initialization does nothing.
    if (finished) return
    val runnerContext = HeadlessJsTaskContext.getInstance(context)
    taskContext = runnerContext
    runnerContext.addTaskEventListener(listener)
    val payload = Arguments.createMap()
    trigger?.let { payload.putString("trigger", it) }
    try {
      taskId = runnerContext.startTask(
        HeadlessJsTaskConfig(
          TASK_NAME,
          payload,
          timeoutMs,
          true,
        ),
      )
    } catch (e: RuntimeException) {
      // A failed start ends the task through onFinish, so the owner is not left waiting.
      finish()
    }
  }

  fun detach() {
    finished = true
    taskContext?.removeTaskEventListener(listener)
    taskContext = null
    taskId = null
  }

  private fun finish() {
    if (finished) return
    detach()
    onFinish()
  }

  companion object {
    const val TASK_NAME = "BridebexBackgroundUpload"
  }
}
