package dev.bridebex.evo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Shows Android's "Open with" chooser for a single file — excluding this app
 * itself, so the file is never bounced back into the app.
 *
 * Behaviour:
 * 1. Our own package is always excluded from the candidates and the chooser.
 * 2. A single external candidate skips the chooser entirely.
 * 3. The resolved handler is named explicitly (ComponentName), never as an
 *    implicit match.
 *
 * `open()` resolves null once the launched activity returns, and rejects when
 * there is no foreground activity, another open is pending, the uri is not a
 * content:// uri, no other app can open the file, or the launch fails.
 */
class OpenWithModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * Promise of the one open in flight. While it is non-null, further open() calls are rejected
     * until the result arrives or the launch fails.
     */
    private var pending: Promise? = null

    init {
        context.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?,
            ) {
                // Results for other request codes belong to other callers and are ignored.
                if (requestCode != REQUEST_CODE) return
                // Resolves null whatever the result code is, so to JS a cancelled chooser and a
                // returning handler look the same.
                pending?.resolve(null)
                pending = null
            }
        })
    }

    override fun getName(): String = "BridebexOpenWith"

    @ReactMethod
    fun open(rawUri: String, mime: String, promise: Promise) {
        val activity = context.currentActivity
        if (activity == null) {
            promise.reject("open_with_no_activity", "no foreground activity")
            return
        }
        // One open at a time, because a second promise would overwrite the first and leave it
        // unresolved.
        if (pending != null) {
            promise.reject("open_with_busy", "another file is being opened")
            return
        }
        try {
            // The single resolution point for this operation: every target the
            // intent can ever carry comes from `uri`, and the candidates below
            // are computed against the same value.
            val uri = Uri.parse(rawUri)
            // The read grant added below only applies to content uris.
            if (uri.scheme != "content") {
                promise.reject("open_with_bad_uri", "content uri required")
                return
            }
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val pm = context.packageManager
            val ownPackage = context.packageName
            val all = queryActivities(pm, intent)
            // Our own activities are dropped so the file is never routed back into this app.
            val candidates = all
                .filterNot { it.packageName == ownPackage }
            if (candidates.isEmpty()) {
                promise.reject("open_with_no_app", "no other app can open this file")
                return
            }
            // This can be the system resolver rather than a real handler. Matching against
            // candidates keeps only a concrete external activity.
            val handler = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo
            val preferred = handler?.let { info ->
                candidates.firstOrNull {
                    it.packageName == info.packageName && it.className == info.name
                }
            }
            val launch = when {
                // Android already resolved an external handler for this exact
                // (uri, mime) pair. Start that component directly instead of
                // letting the framework resolve an identical implicit intent.
                preferred != null -> Intent(intent).setComponent(preferred)
                // One external candidate: a chooser adds a step with no
                // decision to make. Start it directly.
                candidates.size == 1 -> Intent(intent).setComponent(candidates[0])
                // Real choice: explicit chooser, our own entries removed, the
                // uri grant propagated to whatever is picked.
                else -> Intent.createChooser(intent, null).apply {
                    // Taken from the unfiltered list, so these are exactly the entries removed
                    // from candidates.
                    val self = all
                        .filter { it.packageName == ownPackage }
                    putExtra(
                        Intent.EXTRA_EXCLUDE_COMPONENTS,
                        self.toTypedArray<ComponentName>(),
                    )
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
            // Set before launching so the catch blocks can clear it if startActivityForResult
            // throws.
            pending = promise
            activity.startActivityForResult(launch, REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            pending = null
            // Starting the activity can still fail; reported like an empty
            // candidate list.
            promise.reject("open_with_no_app", "no app can open this file", e)
        } catch (e: Exception) {
            pending = null
            promise.reject("open_with_failed", "open failed", e)
        }
    }

    private fun queryActivities(pm: PackageManager, intent: Intent): List<ComponentName> {
        // API 33 added the ResolveInfoFlags overload, and the int-flags form is deprecated from
        // then on.
        val hits = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        // Reduced to package/class pairs so candidates can be compared and set as explicit
        // components.
        return hits.map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
    }

    private companion object {
        // Request code identifying this module's own activity results.
        const val REQUEST_CODE = 20311
    }
}
