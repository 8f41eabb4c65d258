/*
 * Exposes a promise-based pick call to JavaScript that shows a date dialog and then a time dialog,
 * and resolves with a map describing the outcome. pick validates its options on the calling
 * thread, then builds both dialogs on the UI thread. The date dialog's positive button formats the
 * chosen date and opens the time dialog, which carries that date into its own callbacks. Every
 * button and cancel path goes through settle, and each pick call shares one AtomicBoolean across
 * them so that only the first outcome resolves the promise.
 */
package dev.bridebex.evo

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.format.DateFormat
import androidx.appcompat.view.ContextThemeWrapper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Native date + time picker using the platform pickers
 * (DatePickerDialog → TimePickerDialog). Each pick settles exactly once:
 * as "set" (with a time, or without one via the TimePicker's "All Day"
 * button), as "clear", or as "cancel".
 */
class TaskDuePickerModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * Module name registered with React; JavaScript looks the module up by this string.
     */
    override fun getName() = "BridebexTaskDuePicker"

    @ReactMethod
    fun pick(options: ReadableMap, promise: Promise) {
        // The dialogs need a foreground activity, so without one the promise is rejected rather
        // than left pending.
        val activity: Activity? = context.currentActivity
        if (activity == null) {
            promise.reject("task_due_picker_unavailable", "no activity")
            return
        }
        // Expects year-month-day with a one-based month. Non-numeric parts are dropped, so "a-3-7"
        // keeps only [3, 7] and is rejected.
        val ymd = options.getString("date")?.split("-")?.mapNotNull { it.toIntOrNull() }
        if (ymd == null || ymd.size != 3) {
            promise.reject("task_due_picker_invalid", "bad date")
            return
        }
        // Time is optional. Anything that does not yield exactly two numbers becomes null, and the
        // time dialog then starts at 9:00.
        val hm = if (options.hasKey("time") && !options.isNull("time"))
            options.getString("time")?.split(":")?.mapNotNull { it.toIntOrNull() }
                ?.takeIf { it.size == 2 }
        else null

        val hasDue = options.hasKey("hasDue") && options.getBoolean("hasDue")
        val labels = options.getMap("labels")
        // One flag per pick call, shared by every callback below.
        val settled = AtomicBoolean(false)
        val language = if (options.hasKey("locale")) options.getString("locale") else null
        // Only these two locale tags are recognized. Any other value, or none, keeps the
        // activity's own locale.
        val pickerLocale = when (language) {
            "en" -> Locale.ENGLISH
            "zh-Hans" -> Locale.SIMPLIFIED_CHINESE
            else -> null
        }

        UiThreadUtil.runOnUiThread {
            // Localize within the picker only: a themed wrapper pins the
            // dialogs' language without touching the process configuration.
            val dialogContext: Context = if (pickerLocale == null) activity else {
                val wrapper = ContextThemeWrapper(activity, activity.theme)
                val config = Configuration()
                config.setLocale(pickerLocale)
                wrapper.applyOverrideConfiguration(config)
                wrapper
            }
            // DatePicker months are zero-based, hence the minus one. No date listener is passed
            // because the positive button below reads the picker directly.
            val dateDialog = DatePickerDialog(
                dialogContext,
                null,
                ymd[0],
                ymd[1] - 1,
                ymd[2],
            )
            // Choosing a date does not settle the promise. Month index 2 and day 7 become
            // "-03-07", and the time dialog opens next.
            dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, label(labels, "done", "OK")) { _, _ ->
                val c = dateDialog.datePicker
                val date = "${c.year}-${two(c.month + 1)}-${two(c.dayOfMonth)}"
                // The 12- or 24-hour mode follows the device setting.
                val timeDialog = TimePickerDialog(
                    dialogContext,
                    { _, h, m ->
                        settle(settled, promise, "set", date, "${two(h)}:${two(m)}")
                    },
                    hm?.get(0) ?: 9,
                    hm?.get(1) ?: 0,
                    DateFormat.is24HourFormat(activity),
                )
                // All Day resolves as "set" with the date and a null time.
                timeDialog.setButton(
                    DialogInterface.BUTTON_NEUTRAL,
                    label(labels, "allDay", "All Day"),
                ) { _, _ ->
                    settle(settled, promise, "set", date, null)
                }
                // Back/tap-out here settles as a cancel, not an error.
                timeDialog.setOnCancelListener { settle(settled, promise, "cancel") }
                timeDialog.show()
            }
            dateDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                label(labels, "cancel", "Cancel"),
            ) { _, _ -> settle(settled, promise, "cancel") }
            // Clear is offered only when the caller says a due date already exists.
            if (hasDue) {
                dateDialog.setButton(
                    DialogInterface.BUTTON_NEUTRAL,
                    label(labels, "clear", "Clear"),
                ) { _, _ -> settle(settled, promise, "clear") }
            }
            // Back or tap-outside on the date dialog also resolves as cancel.
            dateDialog.setOnCancelListener { settle(settled, promise, "cancel") }
            dateDialog.show()
        }
    }

    private fun label(labels: ReadableMap?, key: String, fallback: String): String {
        // A null map or blank text falls back to the default label.
        val value = labels?.getString(key)?.takeIf { it.isNotBlank() }
        return value ?: fallback
    }

    private fun settle(
        settled: AtomicBoolean,
        promise: Promise,
        action: String,
        date: String? = null,
        time: String? = null,
    ) {
        // Only the first caller flips the flag, and any later callback returns without touching
        // the promise.
        if (!settled.compareAndSet(false, true)) return
        val result = Arguments.createMap()
        result.putString("action", action)
        if (date != null) result.putString("date", date)
        // The time key appears only for "set", either as a string or as an explicit null for All
        // Day. "clear" and "cancel" carry neither date nor time.
        if (action == "set") {
            if (time == null) result.putNull("time") else result.putString("time", time)
        }
        promise.resolve(result)
    }

    /**
     * Pads to at least two digits, so 7 becomes "07" and 12 stays "12".
     */
    private fun two(value: Int) = value.toString().padStart(2, '0')
}
