/*
 * Exposes device calendar events to React Native through the calendar provider's Instances table.
 * Each method first checks READ_CALENDAR. events() queries the instances between two
 * epoch-millisecond bounds, sorted by begin time, and maps each row to a JS object, moving all-day
 * rows onto local midnight through localMidnight(). Denied access, bad bounds and a permission
 * revoked during the query all resolve an empty array rather than rejecting.
 */
package dev.bridebex.evo

import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.Calendar
import java.util.TimeZone

/// Read-only calendar access: expanded event instances in a window, via
/// CalendarContract.Instances — recurrence expanded by the provider.
class CalendarEventsModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "BridebexCalendar"

    /**
     * Only READ_CALENDAR is checked, so without it status() reports denied, requestAccess()
     * resolves false and events() resolves an empty list.
     */
    private fun granted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    @ReactMethod
    fun status(promise: Promise) {
        val map = Arguments.createMap()
        map.putString("access", if (granted()) "granted" else "denied")
        promise.resolve(map)
    }

    @ReactMethod
    fun requestAccess(promise: Promise) {
        promise.resolve(granted())
    }

    @ReactMethod
    fun events(fromMs: Double, toMs: Double, promise: Promise) {
        val result = Arguments.createArray()
        // NaN or infinite bounds, and windows where toMs is not after fromMs, resolve an empty
        // array; for example, 1000 to 1000 yields nothing.
        if (!granted() || !fromMs.isFinite() || !toMs.isFinite() || toMs <= fromMs) {
            promise.resolve(result)
            return
        }
        try {
            // The Instances URI takes the window as two appended path segments, begin then end, in
            // epoch milliseconds; toLong() truncates any fractional milliseconds.
            val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
                ContentUris.appendId(it, fromMs.toLong())
                ContentUris.appendId(it, toMs.toLong())
            }.build()
            val projection = arrayOf(
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Events.RRULE,
                // An instance also counts as recurring when it belongs to a
                // series through ORIGINAL_ID.
                CalendarContract.Instances.ORIGINAL_ID,
            )
            val cursor = context.contentResolver.query(uri, projection, null, null,
                "${CalendarContract.Instances.BEGIN} ASC")
            cursor?.use {
                // Column indexes follow the projection order: 0 event id, 1 calendar id, 2 title,
                // 3 begin, 4 end, 5 all-day flag, 6 RRULE, 7 ORIGINAL_ID.
                while (it.moveToNext()) {
                    val allDay = it.getInt(5) == 1
                    var start = it.getLong(3)
                    var end = it.getLong(4)
                    // All-day instances are stored midnight-UTC-anchored; skew
                    // them onto local midnight so "today" matches the device.
                    if (allDay) {
                        start = localMidnight(start)
                        end = localMidnight(maxOf(end, start + 1))
                    }
                    val map = Arguments.createMap()
                    // Ids cross the bridge as strings and times as doubles, because the bridge map
                    // has no long type.
                    map.putString("id", it.getLong(0).toString())
                    map.putString("calendarId", it.getLong(1).toString())
                    map.putString("title", it.getString(2) ?: "")
                    map.putDouble("start", start.toDouble())
                    // Clamping end to start keeps every emitted instance from having negative
                    // length.
                    map.putDouble("end", maxOf(end, start).toDouble())
                    map.putBoolean("allDay", allDay)
                    map.putBoolean("recurring", !it.isNull(6) || !it.isNull(7))
                    result.pushMap(map)
                }
            }
            promise.resolve(result)
        } catch (e: SecurityException) {
            // Permission revoked mid-flight: resolve an empty list.
            promise.resolve(Arguments.createArray())
        } catch (e: Exception) {
            // SecurityException is caught first because it is also an Exception; any other
            // provider error rejects with code calendar_read_failed.
            promise.reject("calendar_read_failed", e.message, e)
        }
    }

    /**
     * Keeps the UTC calendar date and rebuilds it as midnight in the device zone; in a zone at
     * UTC-5, UTC midnight of a day becomes local midnight of the same day, 18,000,000 ms later.
     */
    private fun localMidnight(utcMillis: Long): Long {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utc.timeInMillis = utcMillis
        val local = Calendar.getInstance()
        local.clear()
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH),
            utc.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
        return local.timeInMillis
    }
}
