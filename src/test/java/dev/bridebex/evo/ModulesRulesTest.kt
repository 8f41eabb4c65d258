/*
 * Checks the rules several module helpers enforce, under Robolectric: ADTS header checks and
 * time-limited frame reads, page charset choice, the public-address filter, download limits
 * against a local HttpServer, crash-record filtering, counted opened-document marks and signer
 * comparison. Most tests call the helper directly. The download test goes through Js.call instead,
 * whose result line starts with resolve and the JSON value, or with reject, an error code and a
 * message.
 */
package dev.bridebex.evo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.net.Uri
import android.os.SystemClock
import com.sun.net.httpserver.HttpServer
import dev.bridebex.evo.host.PublicNetworkAddressStandIn
import dev.bridebex.evo.start.Js
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The rules and error paths the module jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ModulesRulesTest {
  private val app get() = RuntimeEnvironment.getApplication()

  @Test fun adtsHeadersAreCheckedAndFramesReadUpToTheLimit() {
    // The payload sizes read back below show this frame carries 20 payload bytes.
    val frame = ModulesJobsTest.adtsFrame(20)
    assertArrayEquals(byteArrayOf(0x12, 0x08), parseAdtsHeader(frame).audioSpecificConfig())
    // Each check changes a fresh copy, so every rejection starts from the same valid frame.
    fun rejects(change: (ByteArray) -> Unit) =
      runCatching { parseAdtsHeader(frame.copyOf().also(change)) }.isFailure
    assertTrue(rejects { it[0] = 0x7F }) // no sync word
    assertTrue(rejects { it[2] = 0x10 }) // AAC Main, not LC
    // The mask 0xC3 clears the four sampling-index bits of byte 2 and keeps the others before 13
    // is put in their place.
    assertTrue(rejects { it[2] = (it[2].toInt() and 0xC3 or (13 shl 2)).toByte() }) // sampling index 13
    assertTrue(rejects { it[3] = 0 }) // channel layout not in the header
    assertTrue(rejects { it[6] = 0xFD.toByte() }) // two raw data blocks
    // A frame with CRC (9-byte header) keeps only its payload; another stream stops the read.
    val crc = frame.copyOf().also { it[1] = 0xF0.toByte() }
    val stereo = frame.copyOf().also { it[3] = 0x80.toByte() }
    // The CRC frame has the same total length but a header two bytes longer, so its payload
    // shrinks from 20 to 18.
    val file = File(app.cacheDir, "a.aac").apply { writeBytes(frame + crc + frame + frame) }
    val sizes = mutableListOf<Int>()
    val times = mutableListOf<Long>()
    // Start times are in microseconds, and the read stops before any frame that would end past the
    // 70_000 limit.
    RandomAccessFile(file, "r").use { readAdtsFrames(it, 70_000) { _, payload, at -> sizes += payload.size; times += at } }
    assertEquals(listOf(20, 18, 20), sizes) // the fourth frame would end past 70 ms
    // Each frame lasts about 23219 µs, so the third ends near 69658, under 70000, and the fourth
    // would end near 92878.
    assertEquals(listOf(0L, 23219L, 46439L), times)
    file.writeBytes(frame + stereo)
    // A frame from another stream after a valid one fails the read instead of ending it quietly.
    assertTrue(runCatching { RandomAccessFile(file, "r").use { readAdtsFrames(it, 70_000) { _, _, _ -> } } }.isFailure)
  }

  @Test fun pageCharsetTakesBomThenHeaderThenMetaThenUtf8() {
    fun decode(bytes: ByteArray, type: String? = null) = PageCharset.decode(bytes, type)
    val euro = byteArrayOf(0x80.toByte())
    // A UTF-8 byte order mark wins over the latin1 label in the header.
    assertEquals(PageCharset.Result.Decoded("é", "UTF-8"), decode(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte(), 0xC3.toByte(), 0xA9.toByte()), "text/html; charset=latin1"))
    // Latin-1 labels decode as windows-1252, where byte 0x80 is the euro sign, and that name is
    // reported.
    assertEquals(PageCharset.Result.Decoded("€", "windows-1252"), decode(euro, "text/html; charset=\"ISO-8859-1\""))
    // An unknown header label gives Unsupported even though the meta tag names a usable charset.
    assertEquals(PageCharset.Result.Unsupported("x-klingon"), decode("<meta charset=utf-8>".toByteArray(), "text/html; charset=x-klingon"))
    // With no header, the meta tag decides, and a gbk label is reported as GB18030.
    assertEquals("GB18030", (decode("<meta charset='gbk'>中".toByteArray(charset("GBK"))) as PageCharset.Result.Decoded).charset)
    // A meta tag naming UTF-16 yields UTF-8.
    assertEquals("UTF-8", (decode("<meta charset=\"utf-16\">é".toByteArray()) as PageCharset.Result.Decoded).charset)
    assertEquals(PageCharset.Result.Decoded("é", "UTF-8"), decode("é".toByteArray()))
  }

  @Test fun onlyPublicAddressesAreAdmitted() {
    val public = listOf("8.8.8.8", "1.1.1.1", "2606:4700::1111", "64:ff9b::808:808", "2002:808:808::1")
    val private = listOf("127.0.0.1", "0.0.0.0", "10.1.2.3", "100.64.0.1", "169.254.1.1", "172.20.0.1",
      "192.168.1.1", "192.0.2.1", "198.18.0.1", "198.51.100.1", "203.0.113.9", "224.0.0.1", "::1", "::",
      "::ffff:10.0.0.1", "64:ff9b::a00:1", "64:ff9b:1::808:808", "2002:a00:1::1", "2001::1", "2001:db8::1",
      "100::1", "fc00::1", "fe80::1", "ff02::1")
    // Each address string doubles as the assertion message, so a failure names it.
    public.forEach { assertTrue(it, PublicNetworkAddress.isPublic(InetAddress.getByName(it))) }
    private.forEach { assertFalse(it, PublicNetworkAddress.isPublic(InetAddress.getByName(it))) }
  }

  /** The redirect, size and status rules, against a loopback server named as public (stubs/host). */
  @Test fun downloadsFollowRedirectsWithinTheirLimitsAndSizes() {
    System.setProperty(PublicNetworkAddressStandIn.PROPERTY, "127.0.0.1")
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { x ->
      val hop = x.requestURI.path.removePrefix("/hop").toIntOrNull()
      // /hopN redirects to /hop(N-1) and /hop0 to /page, so /hopN needs N+1 redirects to reach the
      // page.
      when {
        hop != null -> x.responseHeaders.add("Location", if (hop > 0) "/hop${hop - 1}" else "/page").also { x.sendResponseHeaders(302, -1) }
        x.requestURI.path == "/page" -> {
          x.responseHeaders.add("Content-Type", "text/html; charset=windows-1252")
          // Length 0 sends a chunked body whose size no header states.
          x.sendResponseHeaders(200, 0); x.responseBody.use { it.write(byteArrayOf(0x80.toByte())) }
        }
        x.requestURI.path == "/big" -> { x.sendResponseHeaders(200, 0); x.responseBody.use { it.write(ByteArray(5000)) } }
        x.requestURI.path == "/img" -> { x.sendResponseHeaders(200, 4); x.responseBody.use { it.write(byteArrayOf(1, 2, 3, 4)) } }
        else -> x.sendResponseHeaders(404, -1)
      }
      x.close()
    }
    server.start()
    try {
      val base = "http://127.0.0.1:${server.address.port}"
      // hop4 takes five redirects and still resolves; the third argument caps the page size, here
      // 100 bytes against a 1-byte page.
      val page = Js.call("BridebexSafeImageDownload", "fetchPage", """["$base/hop4", null, 100]""")!!
      // Unescaping slashes lets the comparison hold whether or not the JSON output escapes '/'.
      assertEquals("""resolve {"status":200,"url":"$base/page","html":"€","charset":"windows-1252"}""", page.replace("\\/", "/"))
      // hop5 needs a sixth redirect, one more than allowed.
      assertEquals("reject download_redirects Too many redirects", Js.call("BridebexSafeImageDownload", "fetchPage", """["$base/hop5", null, 100]"""))
      assertEquals("reject download_too_large Page is too large", Js.call("BridebexSafeImageDownload", "fetchPage", """["$base/big", null, 4096]"""))
      val capsule = File(app.filesDir, "articles/a1").apply { mkdirs() }
      fun download(path: String, max: Int) = Js.call("BridebexSafeImageDownload", "download",
        """["$base$path", "${Uri.fromFile(File(capsule, "i.png"))}", null, null, $max]""")
      // The limit is inclusive: a 4-byte image fails at 3 and passes at 4.
      assertEquals("reject download_too_large Image is too large", download("/img", 3))
      // A 404 resolves with its status and zero bytes instead of rejecting.
      assertEquals("""resolve {"status":404,"bytes":0}""", download("/none", 10))
      assertEquals("""resolve {"status":200,"bytes":4}""", download("/img", 4))
      // Only the successful download leaves a file in the folder.
      assertEquals(listOf("i.png"), capsule.list()!!.toList())
    } finally {
      System.clearProperty(PublicNetworkAddressStandIn.PROPERTY)
      server.stop(0)
    }
  }

  @Test fun crashReportsKeepOnlyUnseenExitsThatMatter() {
    val shadow = shadowOf(app.getSystemService(ActivityManager::class.java))
    fun exit(reason: Int, at: Long, importance: Int = 100, status: Int = 0) = shadow.addApplicationExitInfo(
      ApplicationExitInfo().apply {
        packageName = app.packageName; setReason(reason); setTimestamp(at); setImportance(importance); setStatus(status)
      })
    // Importance 400 is a background exit and is dropped; the same reason at importance 100,
    // foreground, is kept.
    exit(ApplicationExitInfo.REASON_LOW_MEMORY, 1, importance = 400)
    exit(ApplicationExitInfo.REASON_LOW_MEMORY, 2)
    // Exit status 11 on a native crash is reported as SIGSEGV.
    exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 3, status = 11)
    exit(ApplicationExitInfo.REASON_USER_REQUESTED, 4)
    val records = JSONArray(CrashRecorder.take(app))
    assertEquals(listOf("low_memory", "native"), (0 until records.length()).map { records.getJSONObject(it).getString("kind") })
    assertEquals("SIGSEGV", records.getJSONObject(1).getString("signal"))
    // A second take returns null because exits already reported are not returned again.
    assertEquals(null, CrashRecorder.take(app))
    // With crash-native.json present, the result is only that file's record, despite the new crash
    // exit.
    File(app.filesDir, "crash-native.json").writeText("""{"kind":"java"}""")
    exit(ApplicationExitInfo.REASON_CRASH, 5)
    assertEquals("""[{"kind":"java"}]""", CrashRecorder.take(app))
  }

  @Test fun openedMarksAreTakenOnceEachAndExpireAfterThirtyMinutes() {
    // Two marks of a.pdf allow exactly two takes.
    OpenedDocument.mark("a.pdf"); OpenedDocument.mark("a.pdf"); OpenedDocument.mark("b.pdf")
    assertTrue(OpenedDocument.take("a.pdf") && OpenedDocument.take("a.pdf"))
    assertFalse(OpenedDocument.take("a.pdf"))
    // Robolectric's clock moves 31 minutes, so b.pdf's mark has expired.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
    assertFalse(OpenedDocument.take("b.pdf"))
  }

  @Test fun signersMatchAsSetsOrThroughASingleSignersHistory() {
    val (a, b, c) = listOf(byteArrayOf(1), byteArrayOf(2), byteArrayOf(3))
    // Order and duplicates are ignored when the signer lists are compared.
    assertTrue(signersMatch(listOf(a, b), listOf(b, a, a), emptyList()))
    // One signer on each side can still match when the history list holds both.
    assertTrue(signersMatch(listOf(a), listOf(b), listOf(a, b)))
    // With two current signers the history does not help.
    assertFalse(signersMatch(listOf(a, c), listOf(b), listOf(a, c, b)))
    assertFalse(signersMatch(emptyList(), emptyList(), emptyList()))
    // Hex digests compare regardless of case, and a shorter one never matches.
    assertTrue(sha256Matches("ABCDEF", "abcdef") && !sha256Matches("abcd", "abcdef"))
  }
}
