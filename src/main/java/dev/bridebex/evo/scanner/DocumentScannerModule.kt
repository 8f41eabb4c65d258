/*
 * Bridges a JavaScript call to the scan activity. scan() checks the options and device state,
 * keeps the caller's promise in pendingScan and starts DocumentScanActivity for a result.
 * onActivityResult later settles that same promise from the result intent's extras. Only one scan
 * can be pending at a time, and invalidate rejects it if the bridge is torn down. discard deletes
 * a returned file only when it lies inside the scans cache directory, which purgeOldScans also
 * trims by age at startup.
 */
package dev.bridebex.evo.scanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import java.io.File

/**
 * React Native module that opens [DocumentScanActivity] and resolves with the uri, page
 * count and size of the scanned file.
 */
class DocumentScannerModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context), ActivityEventListener {

    /**
     * Holds the promise of the open scan and also acts as the busy flag. It is non-null only
     * between a launched scan and its result or invalidation.
     */
    private var pendingScan: Promise? = null

    init {
        // Without this registration onActivityResult would never receive the scan activity's
        // result, and the promise would stay pending.
        context.addActivityEventListener(this)
        // Removes old scans left in the cache, off the UI thread.
        Thread({ purgeOldScans(scansDir(context.cacheDir)) }, "scan-purge").start()
    }

    override fun getName() = "BridebexDocumentScanner"

    @ReactMethod
    fun scan(options: ReadableMap?, promise: Promise) {
        // A second call while a scan is open is rejected, and the first promise is left untouched.
        if (pendingScan != null) {
            promise.reject("scanner_busy", "The scanner is already open.")
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            promise.reject("scanner_camera_denied", "Camera permission is not granted.")
            return
        }
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            promise.reject("scanner_unavailable", "This device has no camera.")
            return
        }
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("scanner_failed", "No foreground activity to open the scanner from.")
            return
        }
        // Only string-valued entries of options.labels are copied, and other types are skipped
        // silently. A missing or non-map "labels" gives an empty Bundle.
        val labels = Bundle().apply {
            options
                ?.takeIf { it.hasKey("labels") && it.getType("labels") == ReadableType.Map }
                ?.getMap("labels")
                ?.let { map ->
                    val iterator = map.keySetIterator()
                    while (iterator.hasNextKey()) {
                        val key = iterator.nextKey()
                        if (map.getType(key) == ReadableType.String) putString(key, map.getString(key))
                    }
                }
        }
        // An out-of-range value is clamped, so 0 becomes 1 and 500 becomes 200. A missing or
        // non-number "maxPages" falls back to 50.
        val maxPages =
            (options
                ?.takeIf { it.hasKey("maxPages") && it.getType("maxPages") == ReadableType.Number }
                ?.getInt("maxPages")
                ?.coerceIn(1, 200)) ?: DEFAULT_MAX_PAGES

        val intent = Intent(activity, DocumentScanActivity::class.java)
            .putExtra(DocumentScanActivity.EXTRA_LABELS, labels)
            .putExtra(DocumentScanActivity.EXTRA_MAX_PAGES, maxPages)
        // The promise is stored before the launch so the result always finds it. It is cleared
        // again if startActivityForResult throws, so the scanner is not left busy.
        pendingScan = promise
        try {
            activity.startActivityForResult(intent, REQUEST_CODE)
        } catch (error: Exception) {
            pendingScan = null
            promise.reject("scanner_failed", error.message ?: "Could not open the scanner.", error)
        }
    }

    @ReactMethod
    fun discard(rawUri: String, promise: Promise) {
        try {
            val uri = Uri.parse(rawUri)
            val path = uri.path
            // Only file: uris with a path are handled. Anything else resolves false rather than
            // rejecting.
            if (uri.scheme != "file" || path == null) {
                promise.resolve(false)
                return
            }
            // Canonicalised on both sides, so symlinks or ".." segments cannot fool the check
            // into deleting a file that lies outside the scanner's own cache directory.
            val dir = scansDir(context.cacheDir).canonicalFile
            val target = File(path).canonicalFile
            // The trailing separator keeps a sibling such as "bridebex-scans-x" from passing the
            // prefix test. isFile keeps the directory itself from being deleted.
            val removed = target.path.startsWith(dir.path + File.separator) &&
                target.isFile &&
                target.delete()
            promise.resolve(removed)
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Results with other request codes belong to other callers and are ignored.
        if (requestCode != REQUEST_CODE) return
        val promise = pendingScan ?: return
        // The promise is cleared before it is settled, so a repeated result with the same code
        // finds nothing and returns.
        pendingScan = null
        // A cancel, or any result code other than OK and RESULT_ERROR, resolves null, so a
        // cancelled scan is not an error on the JS side.
        when (resultCode) {
            Activity.RESULT_OK -> {
                val uri = data?.getStringExtra("uri")
                if (uri == null) {
                    promise.reject("scanner_failed", "The scanner returned no file.")
                } else {
                    promise.resolve(
                        Arguments.createMap().apply {
                            putString("uri", uri)
                            // Missing extras default to 0 pages and a size of 0.
                            putInt("pageCount", data.getIntExtra("pageCount", 0))
                            // The bridge map takes no long, so the byte size goes out as a double.
                            // It stays exact up to 2^53 bytes.
                            putDouble(
                                "size",
                                data.getLongExtra("size", 0L).toDouble()
                            )
                        }
                    )
                }
            }
            // Error result of the scan activity.
            DocumentScanActivity.RESULT_ERROR ->
                promise.reject(
                    "scanner_failed",
                    data?.getStringExtra("error")
                        ?: "Scanning failed."
                )
            else -> promise.resolve(null)
        }
    }

    override fun onNewIntent(intent: Intent) = Unit

    override fun invalidate() {
        context.removeActivityEventListener(this)
        // Rejecting here keeps a JS caller from waiting forever on a promise whose result can no
        // longer arrive.
        pendingScan?.reject("scanner_failed", "The app reloaded while the scanner was open.")
        pendingScan = null
        super.invalidate()
    }

    companion object {
        private const val REQUEST_CODE = 23719
        private const val DEFAULT_MAX_PAGES = 50
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
         */
        private const val MAX_AGE_MS = 24L * 60 * 60 * 1000

        fun scansDir(cacheDir: File): File = File(cacheDir, "bridebex-scans")

        // Deletes files older than MAX_AGE_MS and "session" directories whose newest entry is older.
        fun purgeOldScans(dir: File) {
            val cutoff = System.currentTimeMillis() - MAX_AGE_MS
            // listFiles returns null when the directory does not exist yet, so the purge does
            // nothing before the first scan.
            dir.listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() < cutoff) file.delete()
                if (file.isDirectory && file.name == "session") {
                    // walkTopDown includes the directory itself, so an empty "session" directory
                    // is judged by its own timestamp. Any other subdirectory is never purged.
                    val newest = file.walkTopDown().maxOfOrNull { it.lastModified() } ?: 0L
                    if (newest < cutoff) file.deleteRecursively()
                }
            }
        }
    }
}
