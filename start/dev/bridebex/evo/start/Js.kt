/*
 * The start's host side: plays the JavaScript part and the system's part for the app under
 * Robolectric. A line is either `Module.method [json args]`, answered through the React Native
 * stand-in's own module registry, or one of the system lines of the GUIDE (`!result`, `!intent`,
 * `!finish`, `!wait`, `!grant`, and `!card` for the stand-in card). The tests use the same calls.
 */
package dev.bridebex.evo.start

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskContext
import dev.bridebex.evo.MainActivity
import dev.bridebex.evo.host.CalendarProviderStandIn
import dev.bridebex.evo.host.DueAlarms
import dev.bridebex.evo.host.DueJobs
import dev.bridebex.evo.host.InstalledSigners
import dev.bridebex.evo.host.NotificationShade
import dev.bridebex.evo.host.OtherApps
import dev.bridebex.evo.host.StandInCamera
import dev.bridebex.evo.host.StandInCard
import dev.bridebex.evo.host.StandInCompanion
import dev.bridebex.evo.host.StandInDocuments
import dev.bridebex.evo.host.StandInKeyStore
import dev.bridebex.evo.host.StandInTag
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.InvocationTargetException
import java.time.Duration

/**
 * Plays JavaScript and the system from one shared state. launch resets everything when Robolectric
 * hands out a new Application. call invokes native module methods by reflection, and system
 * handles the ! lines. Both then step the main looper, due alarms, jobs and started activities and
 * services, so queued work runs before an outcome is read.
 */
object Js {
  /** Every `event …` and `task …` line, in order. */
  val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

  /** Where lines that come between commands go (the start prints them). */
  var out: (String) -> Unit = {}

  /** How long a call waits for its promise before leaving it pending. */
  var timeoutMs = System.getProperty("start.timeoutMs")?.toLong() ?: 15_000L

  /**
   * The Application that the state below belongs to. When RuntimeEnvironment returns a different
   * instance, launch treats it as a new run and resets.
   */
  private var app: Application? = null
  /**
   * The launched MainActivity's controller, handed back by every later launch until the next
   * reset.
   */
  private var main: ActivityController<MainActivity>? = null
  /**
   * Results awaited from activities outside the app, as (requesting activity, intent). !result
   * answers the newest one first.
   */
  private val forResult = ArrayDeque<Pair<Activity, Intent>>()
  /**
   * Activities of the app that were started for a result and are still tracked, oldest first. The
   * last one not finishing is the activity on top.
   */
  private val children = mutableListOf<Child>()
  /**
   * Outcome lines of promises that settled after their call had already returned. Each system line
   * clears this and then collects into it.
   */
  private val late = mutableListOf<String>()
  /**
   * Running services keyed by class name, kept in start order, so each class has exactly one
   * controller across repeated starts.
   */
  private val services = LinkedHashMap<String, ServiceController<out Service>>()
  /**
   * Start id passed to startCommand; it grows by one per start and is zeroed on reset.
   */
  private var serviceStarts = 0

  /** Whether the system runs the app's started services (the start does; tests build their own). */
  var runServices = false

  /**
   * parent receives the child's result when it finishes. request is the intent the child was
   * started with, handed back to receiveResult so the parent's matching request is answered.
   */
  private class Child(val controller: ActivityController<out Activity>, val parent: Activity, val request: Intent)

  /**
   * Launches MainActivity on first use.
   */
  val mainActivity: MainActivity get() = launch().get()

  /** Starts the app as the launcher does: MainApplication is already created by Robolectric. */
  fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    val current = RuntimeEnvironment.getApplication()
    /**
     * A new Application means a new run. All queues, events and services from the previous one are
     * dropped, and the event and task sinks are pointed at emit.
     */
    if (app !== current) {
      app = current
      main = null
      forResult.clear()
      children.clear()
      events.clear()
      late.clear()
      // Events sent to JavaScript, and headless tasks on the next line, become event and task
      // lines that are both recorded in events and printed through out.
      ReactContext.jsEventSink = java.util.function.BiConsumer { name, data -> emit("event $name ${json(data)}") }
      HeadlessJsTaskContext.jsTaskSink = { id, key, data -> emit("task $id $key ${json(data)}") }
      StandInKeyStore.install()
      StandInDocuments.install()
      services.clear()
      serviceStarts = 0
    }
    /**
     * Once launched, the same controller is returned and the intent argument is ignored.
     */
    main?.let { return it }
    val launcher = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      .setClass(current, MainActivity::class.java)
    /**
     * setup takes the activity through create, start, resume and visible before it is stored.
     */
    return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().also { main = it }
  }

  fun reactContext(): ReactContext {
    launch()
    val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
    // The context is read only after start. The !! fails if the host still has no current context.
    host.start()
    return host.currentReactContext!!
  }

  private fun emit(line: String) {
    events += line
    out(line)
  }

  /** One console line; returns what the start prints for it (null for nothing). */
  fun line(text: String): String? {
    val trimmed = text.trim()
    // Blank lines and lines starting with # are comments and print nothing.
    if (trimmed.isEmpty() || trimmed.startsWith("#")) return null
    // Outcomes that a system line settles were printed through out as they came.
    if (trimmed.startsWith("!")) return system(trimmed).takeUnless { it.isEmpty() || it == late.joinToString("\n") }
    val space = trimmed.indexOf(' ')
    val name = if (space < 0) trimmed else trimmed.substring(0, space)
    val dot = name.indexOf('.')
    // Example: "Foo.bar [1]" gives module Foo, method bar and arguments "[1]". A line with no
    // space passes "[]".
    if (dot < 0) return "error expected Module.method [json arguments]"
    return call(name.substring(0, dot), name.substring(dot + 1), if (space < 0) "[]" else trimmed.substring(space + 1))
  }

  /** Calls a @ReactMethod as JavaScript does; the outcome line, or null while its promise is pending. */
  fun call(module: String, method: String, argsJson: String = "[]"): String? {
    val target = reactContext().getNativeModule(module) ?: return "error no module $module"
    // The first public method with that name carrying @ReactMethod is taken, so overloads are not
    // told apart.
    val m = target.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: return "error no method $module.$method"
    val args = JSONArray(argsJson)
    var outcome: String? = null
    // True while call is still polling. A settle after it turns false goes to late and is printed
    // at once through out.
    var waiting = true
    val promise = object : Promise {
      fun settle(line: String) {
        // Only the first resolve or reject counts; any later one is ignored.
        if (outcome != null) return
        outcome = line
        if (!waiting) {
          late += line
          out(line)
        }
      }
      override fun resolve(value: Any?) = settle("resolve ${json(value)}")
      override fun reject(code: String?, message: String?) = settle("reject $code $message")
      // The reject overloads all end in the two-string form. A missing message falls back to the
      // throwable's message, and a bare throwable gets the code E_UNEXPECTED_ERROR.
      override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message ?: throwable?.message)
      override fun reject(code: String?, throwable: Throwable?) = reject(code, throwable?.message)
      override fun reject(throwable: Throwable) = reject("E_UNEXPECTED_ERROR", throwable.message)
    }
    var next = 0
    // JSON arguments fill the non-Promise parameters in order. Missing ones go through convert as
    // null, giving null or a primitive zero. Example: parameters (String, Promise) with ["a"]
    // receive "a" and the promise.
    val params = m.parameterTypes.map { type ->
      if (type == Promise::class.java) promise else convert(if (next < args.length()) args.get(next++) else null, type)
    }
    val result = try {
      m.invoke(target, *params.toTypedArray())
    } catch (e: InvocationTargetException) {
      // An exception thrown by the method itself becomes an error line with the exception's
      // toString.
      return "error ${e.targetException}"
    } catch (e: IllegalArgumentException) {
      // Reflection's IllegalArgumentException means the argument count or types did not fit the
      // method.
      return "error bad arguments for $module.$method: $argsJson"
    }
    // Synchronous methods return their value directly, after queued work has had a chance to run.
    if (m.getAnnotation(ReactMethod::class.java).isBlockingSynchronousMethod) {
      waiting = false
      settleSystem()
      return "return ${json(result)}"
    }
    // A method taking no promise has nothing to wait for; its outcome is always "return null".
    if (!m.parameterTypes.contains(Promise::class.java)) {
      waiting = false
      settleSystem()
      return "return null"
    }
    // Open child and external activity counts before polling, so an activity started by this call
    // can be noticed.
    val started = forResult.size + children.size
    val dialog = ShadowDialog.getLatestDialog()
    val deadline = System.currentTimeMillis() + timeoutMs
    // Stays at MAX until an activity or a new dialog opens. After that the loop gives up 300 ms
    // later and returns null, leaving the promise pending. Example: a picker opened 200 ms in ends
    // the wait at about 500 ms instead of the full timeout.
    var quietSince = Long.MAX_VALUE
    while (outcome == null && System.currentTimeMillis() < deadline) {
      step(10)
      // A promise waiting on a started activity or a new dialog stays pending until `!result` or `!tap`.
      val opened = forResult.size + children.size > started || ShadowDialog.getLatestDialog().let { it !== dialog && it?.isShowing == true }
      if (opened && quietSince == Long.MAX_VALUE) quietSince = System.currentTimeMillis()
      if (System.currentTimeMillis() - quietSince > 300) break
    }
    // From here a settle counts as late and is printed through out.
    waiting = false
    return outcome
  }

  /** A system line; returns the lines it produced (outcomes of promises it settled), or "". */
  fun system(line: String): String {
    // late holds only outcomes settled while this line is handled.
    late.clear()
    // limit 3 keeps everything after the second word together. Example: "!result -1
    // {\"data\":\"x\"}" splits into "!result", "-1" and the whole JSON.
    val parts = line.trim().split(Regex("\\s+"), limit = 3)
    when (parts[0]) {
      "!result" -> {
        // The most recently started external activity is answered first.
        val (activity, request) = forResult.removeLastOrNull() ?: return "error no activity is waiting for a result"
        // With no JSON after the code, the result intent comes from StandInCompanion.picked for
        // that request and code.
        val data = parts.getOrNull(2)?.let { intent(JSONObject(it)) } ?: StandInCompanion.picked(request, parts[1].toInt())
        shadowOf(activity).receiveResult(request, parts[1].toInt(), data)
      }
      "!intent" -> launch().newIntent(intent(JSONObject(line.trim().substringAfter(' '))))
      "!finish" -> HeadlessJsTaskContext.getInstance(reactContext()).finishTask(parts[1].toInt())
      "!wait" -> {
        // "!wait N" keeps stepping in 10 ms slices until N milliseconds of wall time have passed.
        val end = System.currentTimeMillis() + parts[1].toLong()
        while (System.currentTimeMillis() < end) step(10)
      }
      "!grant" -> {
        val name = parts[1]
        val app = RuntimeEnvironment.getApplication()
        // android.hardware.* and android.software.* names turn on a system feature; any other name
        // is granted as a permission.
        if (name.startsWith("android.hardware.") || name.startsWith("android.software.")) {
          shadowOf(app.packageManager).setSystemFeature(name, true)
          // The NFC controller comes switched on, also for an NfcManager made before it was there.
          if (name == "android.hardware.nfc") {
            val nfc = app.getSystemService(NfcManager::class.java)!!
            // The field is set only when the manager has no adapter, so an existing adapter is
            // kept.
            if (nfc.defaultAdapter == null) ReflectionHelpers.setField(nfc, "mAdapter", NfcAdapter.getNfcAdapter(app))
            shadowOf(nfc.defaultAdapter).setEnabled(true)
          }
        } else {
          shadowOf(app).grantPermissions(name)
        }
      }
      "!card" -> when (parts.getOrNull(1)) {
        // Plain !card shows the card and reports that it appeared at StandInCard.ADDRESS. record
        // and ask need a card already shown.
        null -> RuntimeEnvironment.getApplication().let { StandInCard.show(it); StandInCompanion.appeared(it, StandInCard.ADDRESS) }
        "record" -> StandInCard.current?.recordSegment() ?: return "error no card: send !card first"
        "ask" -> StandInCard.current?.ask() ?: return "error no card: send !card first"
        else -> return "error expected !card, !card record or !card ask"
      }
      "!tag" -> {
        // Only "!tag" and "!tag readonly" are accepted; the second word makes the tag read-only.
        if (parts.size > 1 && parts[1] != "readonly") return "error expected !tag or !tag readonly"
        val held = StandInTag.hold(RuntimeEnvironment.getApplication(), parts.size > 1)
        settleSystem()
        // !tag returns what hold returned instead of the late outcomes.
        return held
      }
      "!shade" -> return NotificationShade.lines(RuntimeEnvironment.getApplication()).joinToString("\n")
      "!press" -> if (!NotificationShade.press(RuntimeEnvironment.getApplication(), parts[1], parts.getOrNull(2))) {
        // press returns false when the notification or the named action is not found.
        return "error no notification ${parts[1]} or no action ${parts.getOrNull(2)}"
      }
      "!tap" -> line.trim().substringAfter(' ', "").let { if (!tap(it)) return "error no view $it" }
      "!signed" -> if (!InstalledSigners.signedBy(RuntimeEnvironment.getApplication(), java.io.File(parts[1]))) {
        return "error ${parts[1]} has no verified signature"
      }
      "!event" -> CalendarProviderStandIn.addEvent(RuntimeEnvironment.getApplication(), JSONObject(line.trim().substringAfter(' ')))
      "!viewer" -> OtherApps.addViewer(RuntimeEnvironment.getApplication(), parts[1])
      "!lens" -> if (!StandInCamera.lens(java.io.File(parts[1]))) return "error ${parts[1]} is not a picture"
      else -> return "error unknown system line ${parts[0]}"
    }
    // Every line that did not return early lets queued work run, then reports the outcomes that
    // settled meanwhile.
    settleSystem()
    return late.joinToString("\n")
  }

  /**
   * The user taps the view showing or described by [text] on the dialog or activity on top; views
   * in front are found first, and a tap on a plain label lands on the clickable view around it.
   */
  private fun tap(text: String): Boolean {
    // A showing dialog takes precedence over the top activity.
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    val root = (dialog?.window ?: top()?.window)?.decorView ?: return false
    // Pre-order lists views drawn in front after those behind them, so reversing finds the
    // front-most match first. Only shown views whose text or content description equals the text
    // can match.
    var view: View? = views(root).toList().asReversed().firstOrNull {
      it.isShown && ((it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text)
    }
    // Climbs to the nearest clickable ancestor. If none exists, the tap fails and returns false.
    while (view != null && !view.isClickable) view = view.parent as? View
    return view?.performClick() ?: false
  }

  /**
   * Pre-order: the view itself, then each child's subtree in child order.
   */
  private fun views(view: View): Sequence<View> = sequenceOf(view) +
    ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

  /** The activity on top: the newest child still open, else MainActivity. */
  private fun top(): Activity? = children.lastOrNull { !it.controller.get().isFinishing }?.controller?.get() ?: main?.get()

  /** Lets the main looper and the workers run for a moment, then plays the system's part. */
  private fun settleSystem() {
    // Five 10 ms steps: about 50 ms of wall time and looper time.
    repeat(5) { step(10) }
  }

  private fun step(ms: Long) {
    // Sleeping lets worker threads progress in real time, while the main looper's clock is
    // advanced by the same amount.
    Thread.sleep(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    // Alarms due under the advanced clock fire before new starts are collected.
    DueAlarms.fire(RuntimeEnvironment.getApplication())
    collectStarts()
  }

  /** Activities started for a result: the app's own are launched; others wait for `!result`. */
  private fun collectStarts() {
    val current = RuntimeEnvironment.getApplication()
    // Started services and due jobs run only when runServices is set, as Session sets it.
    if (runServices) {
      runStartedServices(current)
      DueJobs.run(current)
    }
    // Robolectric keeps one list of started activities for the whole app, so each start is taken
    // as made by the activity on top.
    for (activity in listOfNotNull(top())) {
      while (true) {
        // Drains every start-for-result recorded so far, attributing all of them to the current
        // top activity.
        val started = shadowOf(activity).nextStartedActivityForResult ?: break
        // An implicit intent is resolved through the package manager to find which package it
        // targets.
        val component = started.intent.component ?: started.intent.resolveActivity(current.packageManager)
        if (component != null && component.packageName == current.packageName) {
          @Suppress("UNCHECKED_CAST")
          val type = Class.forName(component.className) as Class<Activity>
          // MainActivity is paused while a child of it is open, and resumed when that child
          // finishes.
          if (activity === main?.get()) main?.pause()
          children += Child(Robolectric.buildActivity(type, started.intent).setup(), activity, started.intent)
        } else {
          // Starts aimed at other apps wait here until !result answers them.
          forResult.addLast(activity to started.intent)
        }
      }
    }
    for (child in children.toList()) {
      val activity = child.controller.get()
      // Only finishing children are torn down; open ones stay on the stack.
      if (!activity.isFinishing) continue
      children.remove(child)
      val shadow = shadowOf(activity)
      child.controller.pause().stop().destroy()
      if (child.parent === main?.get()) main?.resume()
      // The parent receives the child's result code and result intent for the intent it was
      // started with.
      shadowOf(child.parent).receiveResult(child.request, shadow.resultCode, shadow.resultIntent)
    }
  }

  /** The app's own started services are created and given each start; a stopped one ends. */
  private fun runStartedServices(current: Application) {
    // Each start is taken off Robolectric's list one at a time: the card's thread adds to that list
    // as it works, and walking the whole list (allStartedServices) races with it.
    while (true) {
      val started = shadowOf(current).nextStartedService ?: break
      // Starts with no explicit component are dropped, as are services of other packages.
      val component = started.component ?: continue
      if (component.packageName != current.packageName) continue
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(component.className) as Class<Service>
      // The service is created on its first start only. Every start, including the first, then
      // runs startCommand with that start's intent and the next id.
      val controller = services.getOrPut(component.className) { Robolectric.buildService(type, started).create() }
      controller.withIntent(started).startCommand(0, ++serviceStarts)
    }
    while (true) {
      val stopped = shadowOf(current).nextStoppedService ?: break
      // A service stopped through stopService is destroyed and forgotten.
      services.remove(stopped.component?.className)?.destroy()
    }
    for ((name, controller) in services.toList()) {
      // Services that stopped themselves are ended the same way.
      if (!shadowOf(controller.get()).isStoppedBySelf) continue
      services.remove(name)
      controller.destroy()
    }
  }

  /** The start's JSON intent form: {"action","data","type","extras":{…},"flags","clip":[uris]}. */
  fun intent(json: JSONObject): Intent {
    val intent = Intent()
    // A missing key and an empty string both leave the field unset.
    json.optString("action").takeIf { it.isNotEmpty() }?.let { intent.action = it }
    val data = json.optString("data").takeIf { it.isNotEmpty() }?.let(Uri::parse)
    val type = json.optString("type").takeIf { it.isNotEmpty() }
    when {
      // Data and type are set in one call because setting either one alone on an Intent clears the
      // other.
      data != null && type != null -> intent.setDataAndType(data, type)
      data != null -> intent.data = data
      type != null -> intent.type = type
    }
    // Missing flags give 0.
    intent.flags = json.optInt("flags")
    json.optJSONObject("extras")?.let { extras ->
      for (key in extras.keys()) {
        when (val value = extras.get(key)) {
          is String -> if (value.startsWith("content://") || value.startsWith("file://")) {
            intent.putExtra(key, Uri.parse(value))
          } else {
            intent.putExtra(key, value)
          }
          is Boolean -> intent.putExtra(key, value)
          is Int -> intent.putExtra(key, value)
          is Long -> intent.putExtra(key, value)
          is Number -> intent.putExtra(key, value.toDouble())
        }
      }
    }
    json.optJSONArray("clip")?.let { uris ->
      val clip = ClipData.newRawUri(null, Uri.parse(uris.getString(0)))
      for (i in 1 until uris.length()) clip.addItem(ClipData.Item(Uri.parse(uris.getString(i))))
      intent.clipData = clip
    }
    return intent
  }

  private fun convert(value: Any?, type: Class<*>): Any? {
    // A missing or null argument becomes 0.0, 0 or false for a primitive double, int or boolean,
    // and null for every other type.
    if (value == null || value == JSONObject.NULL) {
      return when (type) {
        java.lang.Double.TYPE -> 0.0
        Integer.TYPE -> 0
        java.lang.Boolean.TYPE -> false
        else -> null
      }
    }
    return when (type) {
      // Numbers are narrowed to the parameter's type. Example: 2.9 passed to an int parameter
      // becomes 2.
      java.lang.Double.TYPE, java.lang.Double::class.java -> (value as Number).toDouble()
      java.lang.Float.TYPE, java.lang.Float::class.java -> (value as Number).toFloat()
      Integer.TYPE, Integer::class.java -> (value as Number).toInt()
      java.lang.Long.TYPE, java.lang.Long::class.java -> (value as Number).toLong()
      java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value as Boolean
      String::class.java -> value.toString()
      // Nested JSON is rebuilt as React Native maps and arrays; any type not listed receives the
      // JSON value unchanged.
      ReadableMap::class.java -> map(value as JSONObject)
      ReadableArray::class.java -> array(value as JSONArray)
      else -> value
    }
  }

  /**
   * Every number is stored as a double, and nested objects and arrays are converted recursively.
   */
  private fun map(json: JSONObject): WritableMap = Arguments.createMap().apply {
    for (key in json.keys()) {
      when (val value = json.get(key)) {
        JSONObject.NULL -> putNull(key)
        is Boolean -> putBoolean(key, value)
        is Number -> putDouble(key, value.toDouble())
        is String -> putString(key, value)
        is JSONObject -> putMap(key, map(value))
        is JSONArray -> putArray(key, array(value))
      }
    }
  }

  private fun array(json: JSONArray): WritableArray = Arguments.createArray().apply {
    for (i in 0 until json.length()) {
      when (val value = json.get(i)) {
        JSONObject.NULL -> pushNull()
        is Boolean -> pushBoolean(value)
        is Number -> pushDouble(value.toDouble())
        is String -> pushString(value)
        is JSONObject -> pushMap(map(value))
        is JSONArray -> pushArray(array(value))
      }
    }
  }

  /** JSON text of a value that native code hands to JavaScript. */
  fun json(value: Any?): String = when (value) {
    // Unit is a void method's result, so it prints as null.
    null, JSONObject.NULL, Unit -> "null"
    is String -> JSONObject.quote(value)
    is Boolean -> value.toString()
    is Double, is Float -> {
      val d = (value as Number).toDouble()
      // Whole numbers below 1e15 in magnitude print without a fraction. Example: 3.0 gives "3",
      // 2.5 gives "2.5" and 1e20 gives "1.0E20".
      if (d == Math.rint(d) && Math.abs(d) < 1e15) d.toLong().toString() else d.toString()
    }
    is Number -> value.toString()
    is ReadableMap -> {
      val keys = value.keySetIterator()
      val entries = mutableListOf<String>()
      while (keys.hasNextKey()) {
        val key = keys.nextKey()
        // Each entry is read with the getter its type names, then written recursively.
        entries += "${JSONObject.quote(key)}:${json(read(value.getType(key), { value.getBoolean(key) }, { value.getDouble(key) }, { value.getString(key) }, { value.getMap(key) }, { value.getArray(key) }))}"
      }
      entries.joinToString(",", "{", "}")
    }
    is ReadableArray -> (0 until value.size()).joinToString(",", "[", "]") { i ->
      json(read(value.getType(i), { value.getBoolean(i) }, { value.getDouble(i) }, { value.getString(i) }, { value.getMap(i) }, { value.getArray(i) }))
    }
    is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key.toString())}:${json(it.value)}" }
    is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
    is Array<*> -> json(value.toList())
    is JSONObject, is JSONArray -> value.toString()
    else -> JSONObject.quote(value.toString())
  }

  /**
   * Picks the getter that matches type and runs only that one, so no getter is called for a
   * mismatched type.
   */
  private fun read(
    type: ReadableType,
    boolean: () -> Boolean,
    number: () -> Double,
    string: () -> String?,
    map: () -> ReadableMap?,
    array: () -> ReadableArray?,
  ): Any? = when (type) {
    ReadableType.Null -> null
    ReadableType.Boolean -> boolean()
    ReadableType.Number -> number()
    ReadableType.String -> string()
    ReadableType.Map -> map()
    ReadableType.Array -> array()
  }
}
