/*
 * Looks up strings supplied by the host by key, fills in {name} placeholders, and picks a singular
 * variant when the count is one.
 */
package dev.bridebex.evo.scanner

import android.os.Bundle

/**
 * Resolves UI labels from a label Bundle passed by the host.
 * Falls back to the key itself if a label is missing or empty (never crashes).
 *
 * Formatting uses "{name}" placeholders mapped to any [toString]-convertible value.
 * A singular form ("...One") is handled via [count].
 */
internal class Labels(private val values: Bundle) {

    operator fun get(key: String): String = values.getString(key)?.takeIf { it.isNotEmpty() } ?: key

    fun format(key: String, vararg pairs: Pair<String, Any>): String {
        var out = get(key)
        for ((name, value) in pairs) {
            // Pairs are applied in order, so text inserted by one pair is searched again for later
            // placeholders; placeholders with no matching pair stay in the text.
            out = out.replace("{$name}", value.toString(), ignoreCase = false)
        }
        return out
    }

    /** Uses the "<key>One" label as-is for a count of one when present, else formats [key] with {count}. */
    fun count(key: String, count: Int): String {
        if (count == 1) {
            // The singular label is returned without placeholder substitution, e.g. count("pages",
            // 1) yields the "pagesOne" text unchanged.
            values.getString("${key}One")?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return format(key, "count" to count)
    }
}
