/*
 * Exposes local item reminders to JavaScript as a native module and passes each call on to
 * ItemLocalReminders. status and requestPermission report only the current permission state.
 * schedule turns a JavaScript array of reminder maps and a label map into Kotlin values before
 * handing them over. takeResponses turns the JSON array that ItemLocalReminders returns back into
 * a JavaScript array of maps.
 */
package dev.bridebex.evo

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

class ItemRemindersModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * JavaScript finds the module under this name.
     */
    override fun getName(): String = "BridebexReminders"

    @ReactMethod
    fun status(promise: Promise) {
        val map = Arguments.createMap()
        map.putBoolean("supported", true)
        map.putBoolean("allowed", ItemLocalReminders.allowed(context))
        promise.resolve(map)
    }

    @ReactMethod
    fun requestPermission(promise: Promise) {
        // Resolves with the result of ItemLocalReminders.allowed and makes no request of its own.
        promise.resolve(ItemLocalReminders.allowed(context))
    }

    @ReactMethod
    fun schedule(items: ReadableArray, labels: ReadableMap, promise: Promise) {
        try {
            val parsed = mutableListOf<ItemLocalReminders.Item>()
            // Null entries and entries with no id or no fireAt are skipped, so they are neither
            // scheduled nor counted.
            for (index in 0 until items.size()) {
                val value = items.getMap(index) ?: continue
                val id = value.getString("id").orEmpty()
                if (id.isEmpty() || !value.hasKey("fireAt")) continue
                // fireAt arrives as a JavaScript number and is truncated to Long, so 1234.9
                // becomes 1234. The task flag is true only for a kind of exactly "task", and a
                // missing timeZone becomes "".
                parsed.add(
                    ItemLocalReminders.Item(
                        id,
                        value.getString("title").orEmpty(),
                        value.getDouble("fireAt").toLong(),
                        value.getString("kind") == "task",
                        if (value.hasKey("timeZone")) value.getString("timeZone").orEmpty() else "",
                    ),
                )
            }
            val mappedLabels = mutableMapOf<String, String>()
            val iterator = labels.keySetIterator()
            while (iterator.hasNextKey()) {
                val key = iterator.nextKey()
                // Labels for which getString returns null are left out of the map.
                labels.getString(key)?.let { mappedLabels[key] = it }
            }
            ItemLocalReminders.schedule(context, parsed, mappedLabels)
            // Resolves with the number of accepted reminders, so an input of 3 items with one
            // missing id resolves to 2.
            promise.resolve(parsed.size)
        } catch (_error: Exception) {
            // Any exception during parsing or scheduling rejects with a fixed code and message,
            // and the exception detail is not passed on.
            promise.reject("reminder_unavailable", "Local reminder update failed")
        }
    }

    @ReactMethod
    fun takeResponses(promise: Promise) {
        val values = ItemLocalReminders.takeResponses(context)
        val out = Arguments.createArray()
        for (index in 0 until values.length()) {
            // Entries that are not JSON objects are skipped, and a missing id or action becomes ""
            // through optString.
            val value = values.optJSONObject(index) ?: continue
            val map = Arguments.createMap()
            map.putString("id", value.optString("id"))
            map.putString("action", value.optString("action"))
            // at is read as a long and sent as a double, because JavaScript numbers are doubles.
            // It is only set when the key is present.
            if (value.has("at")) map.putDouble("at", value.optLong("at").toDouble())
            out.pushMap(map)
        }
        promise.resolve(out)
    }
}
