/*
 * Collects crash records for later delivery to JS. install() puts a handler in front of the
 * existing default uncaught-exception handler; it writes one JSON report to a file in filesDir and
 * then passes the crash on. take() is called on a later run. It reads and deletes that file,
 * appends the process exit reasons Android recorded after the stored mark, and returns everything
 * as one JSON array string, or null. A SharedPreferences timestamp keeps each exit reason from
 * being returned by more than one take().
 */
package dev.bridebex.evo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

/// Crash-capture layer: writes a report synchronously on an uncaught JVM
/// exception, and surfaces process deaths the app never got to write via
/// ApplicationExitInfo (Android >= 11): low-memory kills, crashes, native
/// crashes and ANRs (with the ANR trace read via traceInputStream).
/// Records are kept in a file in the app's own files dir.
object CrashRecorder {
    private const val FILE = "crash-native.json"
    /**
     * At most this many of the newest unseen exits become records in one take().
     */
    private const val EXIT_LIMIT = 5
    private const val PREFS = "bridebex.crash"
    private const val EXIT_SEEN_AT = "exit_seen_at"

    fun install(context: Context) {
        val file = File(context.filesDir, FILE)
        // The previous handler is captured before replacement, so the crash still reaches it after
        // the report is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val json = JSONObject()
                    .put("kind", "java")
                    .put("name", error.javaClass.name)
                    .put("message", CrashText.clip(error.message, CrashText.MESSAGE_LIMIT))
                    .put("thread", thread.name)
                    .put("stack", CrashText.stack(error))
                    .put("at", System.currentTimeMillis())
                // The write is synchronous because the process is handed on or killed right after.
                // A second crash overwrites the file, so only the latest Java report is kept.
                file.writeText(json.toString())
            } catch (ignored: Throwable) {
                // Crash reporting must never itself crash the crash.
            }
            if (previous != null) {
                previous.uncaughtException(thread, error)
            } else {
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            }
        }
    }

    /// Take (and clear) every pending record: a previously written Java
    /// report plus exit records not seen before. Advances the seen mark.
    @Synchronized
    fun take(context: Context): String? {
        val records = JSONArray()
        var javaTaken = false
        val file = File(context.filesDir, FILE)
        try {
            if (file.exists()) {
                records.put(JSONObject(file.readText()))
                javaTaken = true
            }
        } catch (ignored: Throwable) {
        }
        try {
            // The file is deleted even when it could not be parsed, so a damaged report is dropped
            // instead of failing on every run.
            file.delete()
        } catch (ignored: Throwable) {
        }
        try {
            for (record in exits(context)) {
                // When a Java report was read, exit_crash records are skipped so the same JVM
                // crash is not listed twice.
                if (javaTaken && record.optString("kind") == "exit_crash") continue
                records.put(record)
            }
        } catch (ignored: Throwable) {
        }
        // Null means nothing is pending; otherwise the string is a JSON array of record objects.
        return if (records.length() == 0) null else records.toString()
    }

    private fun exits(context: Context): List<JSONObject> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val manager = context.getSystemService(ActivityManager::class.java) ?: return emptyList()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val seen = prefs.getLong(EXIT_SEEN_AT, 0L)
        // A null package, pid 0 and max 0 ask for every recorded exit of this app's own package;
        // only exits newer than the stored mark are kept.
        val exits = manager.getHistoricalProcessExitReasons(null, 0, 0)
            .filter { it.timestamp > seen }
        if (exits.isEmpty()) return emptyList()
        // Mark these exits seen so they are not reported again.
        prefs.edit().putLong(EXIT_SEEN_AT, exits.maxOf { it.timestamp }).apply()
        // The mark already covers every unseen exit, so exits beyond the newest five, or with
        // reasons exitRecord ignores, are never reported later. With eight new exits, the three
        // oldest are dropped for good.
        return exits
            .sortedBy { it.timestamp }
            .takeLast(EXIT_LIMIT)
            .mapNotNull(::exitRecord)
    }

    private fun exitRecord(info: ApplicationExitInfo): JSONObject? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        // null = ignored reason; low-memory kills count only when the process
        // was visible or more important.
        val kind = when (info.reason) {
            ApplicationExitInfo.REASON_LOW_MEMORY ->
                if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) "low_memory" else null
            ApplicationExitInfo.REASON_CRASH -> "exit_crash"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "native"
            ApplicationExitInfo.REASON_ANR -> "anr"
            else -> null
        } ?: return null
        val stack = if (kind == "anr") readTrace(info) else ""
        val json = JSONObject()
            .put("kind", kind)
            .put("name", "exit_reason_${info.reason}")
            .put("message", CrashText.clip(info.description, CrashText.MESSAGE_LIMIT))
            .put("stack", stack)
            .put("at", info.timestamp)
        // ANR records carry the trace as stack and no raw field; the other kinds carry the
        // exitFields text as raw.
        if (kind != "anr") {
            json.put(
                "raw",
                CrashText.exitFields(
                    info.reason,
                    info.status,
                    info.importance,
                    info.pss,
                    info.rss,
                    info.timestamp,
                    info.description,
                ),
            )
        }
        if (kind == "native") {
            CrashText.signalName(info.status)?.let { json.put("signal", it) }
        }
        return json
    }

    private fun readTrace(info: ApplicationExitInfo): String {
        return try {
            // The loop reads until the buffer holds STACK_LIMIT bytes or the stream ends, since
            // one read may return fewer bytes; a missing stream or any error yields an empty
            // string.
            info.traceInputStream?.use { stream ->
                val buffer = ByteArray(CrashText.STACK_LIMIT)
                var total = 0
                while (total < buffer.size) {
                    val read = stream.read(buffer, total, buffer.size - total)
                    if (read < 0) break
                    total += read
                }
                String(buffer, 0, total, Charsets.UTF_8)
            } ?: ""
        } catch (ignored: Throwable) {
            ""
        }
    }
}
