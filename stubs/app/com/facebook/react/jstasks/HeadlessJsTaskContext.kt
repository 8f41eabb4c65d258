// Stand-in for the React Native runtime: runs headless JavaScript tasks. There is no JavaScript
// engine here: a started task is handed to the host's sink (the start prints it), runs until the
// host finishes it (the start's `!finish <taskId>`) or its timeout passes, and listeners hear both.
package com.facebook.react.jstasks

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long = 0,
  val isAllowedInForeground: Boolean = false,
)

interface HeadlessJsTaskEventListener {
  fun onHeadlessJsTaskStart(taskId: Int)
  fun onHeadlessJsTaskFinish(taskId: Int)
}

class HeadlessJsTaskContext private constructor(private val reactContext: ReactContext) {
  private val listeners = CopyOnWriteArraySet<HeadlessJsTaskEventListener>()
  private val active = LinkedHashMap<Int, HeadlessJsTaskConfig>()
  private val handler = Handler(Looper.getMainLooper())

  fun addTaskEventListener(listener: HeadlessJsTaskEventListener) {
    listeners.add(listener)
  }

  fun removeTaskEventListener(listener: HeadlessJsTaskEventListener) {
    listeners.remove(listener)
  }

  fun hasActiveTasks() = synchronized(active) { active.isNotEmpty() }

  fun isTaskRunning(taskId: Int) = synchronized(active) { active.containsKey(taskId) }

  fun startTask(config: HeadlessJsTaskConfig): Int {
    if (!reactContext.hasActiveReactInstance()) throw IllegalStateException("no active React instance")
    val taskId = nextId.incrementAndGet()
    synchronized(active) { active[taskId] = config }
    jsTaskSink(taskId, config.taskKey, config.data)
    listeners.forEach { it.onHeadlessJsTaskStart(taskId) }
    if (config.timeout > 0) handler.postDelayed({ finishTask(taskId) }, config.timeout)
    return taskId
  }

  fun finishTask(taskId: Int) {
    if (synchronized(active) { active.remove(taskId) } == null) return
    handler.post { listeners.forEach { it.onHeadlessJsTaskFinish(taskId) } }
  }

  companion object {
    private val nextId = AtomicInteger()
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    /** Where started tasks go; the host (the start, the tests) sets it. */
    @JvmStatic @Volatile var jsTaskSink: (Int, String, WritableMap) -> Unit = { _, _, _ -> }

    @JvmStatic fun getInstance(context: ReactContext): HeadlessJsTaskContext =
      synchronized(instances) { instances.getOrPut(context) { HeadlessJsTaskContext(context) } }
  }
}
