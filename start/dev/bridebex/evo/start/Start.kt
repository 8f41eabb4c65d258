/*
 * The start: creates MainApplication (its real onCreate) under Robolectric, launches MainActivity
 * with a launcher intent (or with the JSON intent of -Dstart.intent, as another app opens it), then
 * reads the JavaScript side's calls from standard input, one line at a time (see Js and the
 * README), printing one line for each outcome. With -Dstart.files=<folder> the app's files folder
 * is that host folder, so the host can put and read what the app keeps there.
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Session {
  @Test
  fun run() {
    Js.out = { println(it) }
    Js.runServices = true
    System.getProperty("start.files")?.let { linkFiles(File(it).absoluteFile) }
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

/** Makes the app's files folder a link to the host folder, moving in what the app already keeps
 *  (the host folder's own files win). */
private fun linkFiles(host: File) {
  val files = File(RuntimeEnvironment.getApplication().dataDir, "files")
  host.mkdirs()
  files.listFiles()?.forEach { if (!File(host, it.name).exists()) Files.move(it.toPath(), File(host, it.name).toPath()) }
  files.deleteRecursively()
  Files.createSymbolicLink(files.toPath(), host.toPath())
}
