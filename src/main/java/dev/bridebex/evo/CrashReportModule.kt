package dev.bridebex.evo

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/// Returns the pending native crash report once, then clears it. Resolves
/// null when there is nothing to report.
class CrashReportModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "BridebexCrashReport"

    @ReactMethod
    fun take(promise: Promise) {
        // Any failure resolves null, so JavaScript sees it as "no report". The promise never
        // rejects.
        val report = try {
            CrashRecorder.take(context.applicationContext)
        } catch (ignored: Throwable) {
            null
        }
        promise.resolve(report)
    }
}
