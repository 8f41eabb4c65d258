/*
 * Robolectric tests for the app's smaller native modules, one job per test. Each test calls a
 * module and method by name with a JSON argument list and checks the answer string. The answer is
 * "resolve" plus a value, "reject" plus an error code and message, or "return" for a direct value.
 * It is null when the result only arrives later, for example after a dialog or an activity result.
 * Side effects are read back through Robolectric shadows: started services, pending jobs, shown
 * dialogs, foreground notifications. Many checks first idle the main looper, because the modules
 * post their work there. Tests that change process-wide state either clear it first or restore it
 * in a finally block: the default time zone, FileProvider's cache, the timeout and the output
 * hook.
 */
package dev.bridebex.evo

import android.app.DatePickerDialog
import android.app.Notification
import android.app.TimePickerDialog
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.CalendarContract
import androidx.core.content.FileProvider
import dev.bridebex.evo.host.CalendarProviderStandIn
import dev.bridebex.evo.start.Js
import java.io.File
import java.net.ServerSocket
import java.util.TimeZone
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** One test a job, each through Js.call as the app's JavaScript calls it. */
@RunWith(RobolectricTestRunner::class)
class ModulesJobsTest {
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * Strips the prefix, "resolve " by default, and parses the rest as an object. The !! fails the
   * test at once on a null answer.
   */
  private fun json(line: String?, prefix: String = "resolve ") = JSONObject(line!!.removePrefix(prefix))

  @Test fun openedDocumentBecomesAOneItemShareAnsweredOnce() {
    // Without this, FileProvider could still hold roots from an earlier test's files folder, and
    // the uri would not match this test's file.
    freshFileProvider()
    // getUriForFile below throws for paths outside the provider's roots, so this folder must be
    // one it serves.
    val file = File(app.filesDir, "bridebex-updates/report.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF") }
    val uri = FileProvider.getUriForFile(app, "${app.packageName}.FileSystemFileProvider", file)
    Js.launch()
    // The VIEW intent is rewritten into a single-item SEND carrying the pdf type and the same uri
    // as its clip item.
    Js.system("""!intent {"action":"android.intent.action.VIEW","data":"$uri"}""")
    val share = Js.mainActivity.intent
    assertEquals(Intent.ACTION_SEND, share.action)
    assertEquals("application/pdf", share.type)
    assertEquals(uri, share.clipData!!.getItemAt(0).uri)
    // The first take by file name answers true. The second answers false, because the document was
    // taken already.
    assertEquals("resolve true", Js.call("BridebexOpenedDocument", "take", """["report.pdf"]"""))
    assertEquals("resolve false", Js.call("BridebexOpenedDocument", "take", """["report.pdf"]"""))
  }

  @Test fun restoredShareBecomesALauncherIntentAndPhonesStayPortrait() {
    val send = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("text/plain")
    // Passing a Bundle to create() makes this a restore from saved state. On restore, the share
    // intent is swapped for a MAIN intent.
    val restored = Robolectric.buildActivity(MainActivity::class.java, send).create(Bundle()).get()
    assertEquals(Intent.ACTION_MAIN, restored.intent.action)
    // Robolectric's default configuration is not sw600dp, so this counts as a phone and is locked
    // to portrait.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, restored.requestedOrientation)
  }

  @Config(qualifiers = "sw600dp")
  @Test fun tabletsFollowTheSystemOrientation() {
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, Js.mainActivity.requestedOrientation)
  }

  @Test fun appLocaleIsStoredAndUploadNotificationSpeaksIt() {
    // "fr" is refused and "zh" accepted, so only some locales can be stored. The stored "zh" shows
    // up in the notification title below.
    assertEquals("resolve false", Js.call("BridebexAppLocale", "setAppLocale", """["fr"]"""))
    assertEquals("resolve true", Js.call("BridebexAppLocale", "setAppLocale", """["zh"]"""))
    // systemLanguages answers directly with "return", and lists the device languages regardless of
    // the app locale.
    assertEquals("""return ["en-US"]""", Js.call("BridebexAppLocale", "systemLanguages"))
    assertEquals("resolve true", Js.call("BridebexBackgroundUpload", "startForegroundUpload"))
    val started = shadowOf(app).nextStartedService
    // The service is built from the exact intent that startForegroundUpload started, then run with
    // startCommand.
    val controller = Robolectric.buildService(BackgroundUploadForegroundService::class.java, started).create().startCommand(0, 1)
    val service = shadowOf(controller.get())
    assertEquals("正在后台上传", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    shadowOf(Looper.getMainLooper()).idle()
    // Splitting the last "task " event on spaces gives the task id at index 1, then the module
    // name and its JSON data. The JSON contains no spaces, so it stays whole.
    val task = Js.events.last { it.startsWith("task ") }.split(" ")
    assertEquals(listOf("BridebexBackgroundUpload", """{"trigger":"android-foreground"}"""), task.drop(2))
    // Finishing that task makes the foreground service stop itself.
    Js.system("!finish ${task[1]}")
    assertTrue(service.isStoppedBySelf)
  }

  @Test fun uploadJobIsScheduledWithItsConstraintsRunsTheTaskAndIsCancelled() {
    val scheduler = app.getSystemService(JobScheduler::class.java)!!
    // The argument is the minimum latency in milliseconds, checked against minLatencyMillis below.
    assertEquals("resolve null", Js.call("BridebexBackgroundUpload", "schedule", "[60000]"))
    val job = scheduler.getPendingJob(BackgroundUploadScheduling.JOB_ID)!!
    assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
    assertTrue(job.isRequireBatteryNotLow && job.isPersisted && job.minLatencyMillis == 60_000L)
    Js.call("BridebexBackgroundUpload", "cancel")
    assertNull(scheduler.getPendingJob(BackgroundUploadScheduling.JOB_ID))
    // Reports Robolectric's defaults: not in low-power mode, protected data available.
    assertEquals("""resolve {"lowPowerMode":false,"protectedDataAvailable":true}""", Js.call("BridebexBackgroundUpload", "environment"))

    val service = Robolectric.buildService(BackgroundUploadJobService::class.java).create().get()
    // JobParameters has no public constructor. Unsafe.allocateInstance creates an instance without
    // running any constructor, so every field is left unset.
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    val params = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, JobParameters::class.java) as JobParameters
    // true means the job is still running when onStartJob returns. It is marked finished only once
    // the JS task is finished below.
    assertTrue(service.onStartJob(params))
    shadowOf(Looper.getMainLooper()).idle()
    val task = Js.events.last { it.startsWith("task ") }.split(" ")
    assertEquals("BridebexBackgroundUpload", task[2])
    Js.system("!finish ${task[1]}")
    assertTrue(shadowOf(service).isJobFinished)
  }

  @Test fun networkTypeFollowsTheActiveTransport() {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    // Robolectric's default active network is cellular.
    assertEquals("resolve \"cellular\"", Js.call("BridebexNetwork", "getNetworkType"))
    val wifi = ShadowNetworkCapabilities.newInstance()
    // The network reports both cellular and Wi-Fi, yet the answer is "wifi", so Wi-Fi wins when
    // both are present.
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
    assertEquals("resolve \"wifi\"", Js.call("BridebexNetwork", "getNetworkType"))
    // With no default network active and no active network info, the answer is "offline".
    shadowOf(cm).setDefaultNetworkActive(false)
    shadowOf(cm).setActiveNetworkInfo(null)
    assertEquals("resolve \"offline\"", Js.call("BridebexNetwork", "getNetworkType"))
  }

  @Test fun calendarEventsComeFromInstancesWithAllDayOnLocalMidnight() {
    CalendarProviderStandIn.install()
    val zone = TimeZone.getDefault()
    // In New York the UTC midnight of an all-day event maps to 05:00 UTC on the same day. So the
    // holiday spans day + 5 h to day + 29 h.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
    try {
      assertEquals("""resolve {"access":"denied"}""", Js.call("BridebexCalendar", "status"))
      Js.system("!grant android.permission.READ_CALENDAR")
      assertEquals("resolve true", Js.call("BridebexCalendar", "requestAccess"))
      val day = 1_767_225_600_000L // 2026-01-01T00:00Z
      // calendar_id is always 3, and every other value is stored as its string form.
      fun insert(vararg pairs: Pair<String, Any>) = app.contentResolver.insert(CalendarContract.Events.CONTENT_URI,
        ContentValues().apply { put("calendar_id", 3); pairs.forEach { (k, v) -> put(k, v.toString()) } })
      insert("title" to "Holiday", "dtstart" to day, "dtend" to day + 86_400_000, "allDay" to 1)
      // A daily 15-minute event at 14:00 UTC (50 400 000 ms into the day), repeating five times.
      insert("title" to "Standup", "dtstart" to day + 50_400_000, "duration" to "PT15M", "rrule" to "FREQ=DAILY;COUNT=5")
      // The two-day window holds the holiday and two Standup instances, on day 0 and day 1, so
      // there are 3 events in start order. Index 2 is the second instance.
      val events = JSONArray(Js.call("BridebexCalendar", "events", "[$day, ${day + 2 * 86_400_000}]")!!.removePrefix("resolve "))
      assertEquals(3, events.length())
      val holiday = events.getJSONObject(0)
      assertEquals(day + 5 * 3_600_000, holiday.getLong("start"))
      assertEquals(day + 29 * 3_600_000, holiday.getLong("end"))
      assertTrue(holiday.getBoolean("allDay") && !holiday.getBoolean("recurring"))
      assertEquals(day + 86_400_000 + 50_400_000, events.getJSONObject(2).getLong("start"))
      assertTrue(events.getJSONObject(2).getBoolean("recurring"))
      // With the permission withdrawn, events resolves to an empty list instead of rejecting.
      shadowOf(app).denyPermissions(android.Manifest.permission.READ_CALENDAR)
      assertEquals("resolve []", Js.call("BridebexCalendar", "events", "[$day, ${day + 86_400_000}]"))
    } finally {
      // Restores the zone so later tests in the same JVM see their usual default.
      TimeZone.setDefault(zone)
    }
  }

  @Test fun crashReportIsTakenOnceAfterAnUncaughtException() {
    Js.launch()
    // A no-op default handler is set before install, so the handler in place before
    // CrashRecorder's does nothing to the test JVM.
    Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
    CrashRecorder.install(app)
    Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
    // take answers a JSON string that holds the report array. Wrapping it as {"v":...} lets
    // JSONObject unquote it, and the inner text is then parsed as an array.
    val report = JSONArray(Js.call("BridebexCrashReport", "take")!!.removePrefix("resolve ").let { JSONObject("{\"v\":$it}").getString("v") })
    assertEquals("java", report.getJSONObject(0).getString("kind"))
    assertEquals("boom", report.getJSONObject(0).getString("message"))
    // A second take answers null, because the report was consumed.
    assertEquals("resolve null", Js.call("BridebexCrashReport", "take"))
  }

  @Test fun documentPreviewOpensRendersReadsAndClosesAPdf() {
    val pdf = File(app.cacheDir, "letter.pdf")
    // Builds a two-page PDF: a Letter page with one Helvetica line at (72, 700) points, and an
    // empty A4 page.
    PDDocument().use { doc ->
      val page = PDPage(PDRectangle.LETTER).also(doc::addPage)
      PDPageContentStream(doc, page).use {
        it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
        it.newLineAtOffset(72f, 700f); it.showText("Dear Mira"); it.endText()
      }
      doc.addPage(PDPage(PDRectangle.A4))
      doc.save(pdf)
    }
    val open = json(Js.call("BridebexDocumentPreview", "openPDF", """["${Uri.fromFile(pdf)}"]"""))
    assertEquals(2, open.getInt("pageCount"))
    val id = open.getString("id")
    val page = json(Js.call("BridebexDocumentPreview", "renderPDFPage", """["$id", 0, 2000]"""))
    // The image keeps the Letter page's 612:792 ratio: 1400/612 ≈ 1812/792 ≈ 2.29.
    assertEquals(listOf(1400, 1812), listOf(page.getInt("width"), page.getInt("height")))
    assertTrue(File(Uri.parse(page.getString("uri")).path!!).length() > 0)
    val text = json(Js.call("BridebexDocumentPreview", "pdfPageText", """["$id", 0]"""))
    assertEquals("Dear Mira", text.getString("text"))
    val runs = text.getJSONArray("runs")
    // The first two run values, 0 and 9, match the line's nine characters. The third is its x
    // offset as a share of page width: 72/612 ≈ 0.118.
    assertEquals(listOf(0.0, 9.0), listOf(runs.getDouble(0), runs.getDouble(1)))
    assertEquals(72.0 / 612, runs.getDouble(2), 0.01)
    // Index 2 does not exist in a two-page document, so the render is rejected.
    assertTrue(Js.call("BridebexDocumentPreview", "renderPDFPage", """["$id", 2, 500]""")!!.startsWith("reject document_preview_rejected"))
    val second = json(Js.call("BridebexDocumentPreview", "openPDF", """["${Uri.fromFile(pdf)}"]""")).getString("id")
    // With two documents open, a third open is rejected.
    assertTrue(Js.call("BridebexDocumentPreview", "openPDF", """["${Uri.fromFile(pdf)}"]""")!!.startsWith("reject document_preview_rejected"))
    // Closing both ids frees them again.
    assertEquals("resolve null", Js.call("BridebexDocumentPreview", "closePDF", """["$id"]"""))
    Js.call("BridebexDocumentPreview", "closePDF", """["$second"]""")
    // A file in the app's data folder but outside filesDir and cacheDir is refused, even though
    // the same bytes opened from cacheDir.
    val outside = File(app.filesDir.parentFile, "elsewhere.pdf").apply { writeBytes(pdf.readBytes()) }
    assertTrue(Js.call("BridebexDocumentPreview", "openPDF", """["${Uri.fromFile(outside)}"]""")!!.startsWith("reject document_preview_rejected"))
    val broken = File(app.cacheDir, "broken.pdf").apply { writeText("not a pdf") }
    // A file that is not a PDF gets a separate "damaged" code, not "rejected".
    assertTrue(Js.call("BridebexDocumentPreview", "openPDF", """["${Uri.fromFile(broken)}"]""")!!.startsWith("reject document_preview_damaged"))
  }

  @Test fun openWithStartsTheOtherAppsHandlerAndResolvesOnItsResult() {
    // A viewer activity in another package is registered for content-scheme pdf VIEW intents, so
    // the pdf open below finds a handler.
    val viewer = ComponentName("org.example.viewer", "org.example.viewer.View")
    shadowOf(app.packageManager).apply {
      addActivityIfNotPresent(viewer)
      addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content"); addDataType("application/pdf")
      })
    }
    // file: uris are refused before any handler is looked up.
    assertEquals("reject open_with_bad_uri content uri required", Js.call("BridebexOpenWith", "open", """["file:///x.pdf", "application/pdf"]"""))
    // A null answer means the call stays pending until the started activity returns.
    assertNull(Js.call("BridebexOpenWith", "open", """["content://docs/1", "application/pdf"]"""))
    // While one open is pending, any further open is rejected as busy.
    assertEquals("reject open_with_busy another file is being opened", Js.call("BridebexOpenWith", "open", """["content://docs/2", "application/pdf"]"""))
    // Result code 0 resolves the pending call with null.
    assertEquals("resolve null", Js.system("!result 0"))
    // No handler is registered for text/plain, so this open fails at once.
    assertEquals("reject open_with_no_app no other app can open this file", Js.call("BridebexOpenWith", "open", """["content://docs/3", "text/plain"]"""))
  }

  @Test fun taskDuePickerSettlesSetAllDayClearAndCancel() {
    Js.launch()
    val lines = mutableListOf<String>()
    // pick() reads the single settled answer from these lines, because the picker answers only
    // after its dialogs close.
    Js.out = { lines += it }
    Js.timeoutMs = 200
    try {
      fun pick(options: String, answer: () -> Unit): String {
        lines.clear()
        // Null here: the answer comes only once the dialogs are answered.
        assertNull(Js.call("BridebexTaskDuePicker", "pick", "[$options]"))
        answer()
        shadowOf(Looper.getMainLooper()).idle()
        return lines.single()
      }
      fun date() = ShadowDialog.getLatestDialog() as DatePickerDialog
      fun time() = ShadowDialog.getLatestDialog() as TimePickerDialog
      val set = pick("""{"date":"2026-03-07","time":"14:30"}""") {
        // Confirming the date and idling makes the time dialog appear. Confirming it returns the
        // given date and time unchanged.
        date().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        time().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
      }
      assertEquals("""resolve {"action":"set","date":"2026-03-07","time":"14:30"}""", set)
      // A date without zero padding is accepted, and the answer comes back padded.
      val allDay = pick("""{"date":"2026-3-7"}""") {
        date().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        // The time dialog's neutral button sets an all-day due, with time null.
        time().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
      }
      assertEquals("""resolve {"action":"set","date":"2026-03-07","time":null}""", allDay)
      // With hasDue true, the date dialog's neutral button clears the due date.
      val clear = pick("""{"date":"2026-03-07","hasDue":true}""") { date().getButton(DialogInterface.BUTTON_NEUTRAL).performClick() }
      assertEquals("""resolve {"action":"clear"}""", clear)
      // Cancelling the dialog still resolves, with action "cancel", rather than rejecting.
      assertEquals("""resolve {"action":"cancel"}""", pick("""{"date":"2026-03-07"}""") { date().cancel() })
      // A date missing its day is rejected right away, with no dialog shown.
      assertEquals("reject task_due_picker_invalid bad date", Js.call("BridebexTaskDuePicker", "pick", """[{"date":"2026-03"}]"""))
    } finally {
      // Puts back the values other tests expect.
      Js.timeoutMs = 15_000
      Js.out = {}
    }
  }

  @Test fun partialAdtsRecordingBecomesAnM4aWithItsDuration() {
    val dir = File(app.filesDir, "recordings").apply { mkdirs() }
    val partial = File(dir, "memo.partial")
    partial.outputStream().use { out ->
      repeat(431) { out.write(adtsFrame(100)) } // 431 × 1024 samples at 44.1 kHz ≈ 10 s
      out.write(adtsFrame(100).copyOf(50)) // a cut last frame is left out
    }
    // The 50-byte cut frame is dropped, and the result is written as memo.m4a beside the partial
    // file.
    val done = json(Js.call("RecordingRecovery", "finalizeRecording", """["${Uri.fromFile(partial)}"]"""))
    assertEquals(Uri.fromFile(File(dir, "memo.m4a")).toString(), done.getString("uri"))
    // 431 × 1024 / 44100 s ≈ 10.0085 s, which is 10 008 ms within the 1 ms tolerance.
    assertEquals(10_008.0, done.getDouble("durationMs"), 1.0)
    // This memo.partial path sits directly in filesDir, outside recordings, and no file was
    // written there; the call is rejected.
    assertTrue(Js.call("RecordingRecovery", "finalizeRecording", """["${Uri.fromFile(File(app.filesDir, "memo.partial"))}"]""")!!
      .startsWith("reject RECORDING_RECOVERY_FAILED"))
  }

  @Test fun safeDownloadRefusesLoopbackAddresses() {
    // A loopback server listens on the port used below, so the refusals are not just the result of
    // a closed port.
    ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { server ->
      val capsule = File(app.filesDir, "articles/a1").apply { mkdirs() }
      val target = Uri.fromFile(File(capsule, "img.png"))
      // A literal loopback address is refused as private.
      assertEquals("reject download_private_address Image address is not on the public internet",
        Js.call("BridebexSafeImageDownload", "download", """["http://127.0.0.1:${server.localPort}/i.png", "$target", null, null, 100000]"""))
      // The name localhost is refused because it has no public address.
      assertEquals("reject download_private_address localhost has no public address",
        Js.call("BridebexSafeImageDownload", "fetchPage", """["http://localhost:${server.localPort}/", null, 100000]"""))
      // A public URL is still refused when the target lies outside an articles folder, here
      // directly in filesDir.
      assertEquals("reject download_target Target is outside the archive",
        Js.call("BridebexSafeImageDownload", "download", """["http://example.com/i.png", "${Uri.fromFile(File(app.filesDir, "img.png"))}", null, null, 100000]"""))
      // Any scheme other than http or https is refused.
      assertEquals("reject download_url Not an http(s) address",
        Js.call("BridebexSafeImageDownload", "fetchPage", """["ftp://example.com/", null, 100000]"""))
    }
  }

  companion object {
    /** FileProvider keeps its roots in a static cache; each test has its own files folder. */
    fun freshFileProvider() =
      (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** One AAC-LC ADTS frame, 44.1 kHz mono, without CRC. */
    fun adtsFrame(payload: Int): ByteArray {
      // The frame length counts the 7-byte header plus the payload.
      val length = payload + 7
      return byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, (0x40 or (length shr 11)).toByte(),
        (length shr 3).toByte(), ((length and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()) + ByteArray(payload)
    }
  }
}
