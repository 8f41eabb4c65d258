/*
 * The start: creates MainApplication (its real onCreate) under Robolectric, launches MainActivity
 * with a launcher intent (or with the JSON intent of -Dstart.intent, as another app opens it), then
 * reads the JavaScript side's calls from standard input, one line at a time (see Js and the
 * README), printing one line for each outcome.
 */
package dev.bridebex.evo.start

import dev.bridebex.evo.MainActivity
import dev.bridebex.evo.host.CalendarProviderStandIn
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

object Start {
  @JvmStatic
  fun main(args: Array<String>) {
    val result = JUnitCore().run(Request.method(Session::class.java, "run"))
    result.failures.forEach { System.err.println(it.trace) }
    System.out.flush()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
  }
}

@RunWith(RobolectricTestRunner::class)
class Session {
  @Test
  fun run() {
    Js.out = { println(it) }
    Js.runServices = true
    Js.launch(System.getProperty("start.intent")?.let {
      Js.intent(JSONObject(it)).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    })
    CalendarProviderStandIn.install()
    println("ready")
    val input = System.`in`.bufferedReader()
    while (true) {
      val line = input.readLine() ?: break
      Js.line(line)?.let(::println)
    }
  }
}
