package dev.bridebex.evo

import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException

/**
 * Decides which charset an HTML document's bytes should be decoded with.
 * Precedence: BOM, then the response `charset`, then an early
 * `<meta charset>`, then UTF-8. Unknown label → Unsupported; no silent
 * fallback.
 */
object PageCharset {
    /** How much of the body we scan for `<meta charset=…>`. */
    private const val META_SCAN_BYTES = 4096

    sealed class Result {
        data class Decoded(val text: String, val charset: String) : Result()
        data class Unsupported(val label: String) : Result()
    }

    /**
     * For example, `text/html; charset="Shift_JIS"` captures Shift_JIS.
     */
    private val CONTENT_TYPE_CHARSET = Regex(
        "charset\\s*=\\s*[\"']?([\\w.:-]+)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * `[^>]+` keeps the match inside one tag and needs at least one character between "<meta" and
     * "charset".
     */
    private val META_CHARSET = Regex(
        "<meta[^>]+charset\\s*=\\s*[\"']?\\s*([\\w.:-]+)",
        RegexOption.IGNORE_CASE,
    )

    /** Returns the charset if the runtime supports it, else null. */
    private fun supported(name: String): Charset? = try {
        // Malformed labels throw instead of returning false; both cases become null and then
        // Unsupported.
        if (Charset.isSupported(name)) Charset.forName(name) else null
    } catch (e: IllegalCharsetNameException) {
        null
    }

    fun decode(bytes: ByteArray, contentType: String?): Result {
        // BOM bytes are skipped, so the text never starts with U+FEFF.
        bom(bytes)?.let { (charset, skip) ->
            return Result.Decoded(String(bytes, skip, bytes.size - skip, charset), charset.name())
        }
        contentType?.let { CONTENT_TYPE_CHARSET.find(it) }?.let { match ->
            val label = match.groupValues[1]
            // A response label wins even if it is unsupported; the meta is not tried as a
            // fallback.
            return decodeAs(bytes, label, fromMeta = false)
        }
        labelFromMeta(bytes)?.let { label ->
            return decodeAs(bytes, label, fromMeta = true)
        }
        return Result.Decoded(String(bytes, Charsets.UTF_8), Charsets.UTF_8.name())
    }

    private fun decodeAs(bytes: ByteArray, label: String, fromMeta: Boolean): Result {
        val charset = charsetFor(label, fromMeta)
            ?: return Result.Unsupported(label)
        // Malformed input is replaced with U+FFFD rather than throwing.
        return Result.Decoded(String(bytes, charset), charset.name())
    }

    /** A BOM means the bytes declare their own encoding; it OVERRIDES the page. */
    private fun bom(bytes: ByteArray): Pair<Charset, Int>? {
        // Returns -1 past the end, so 0–2 byte input never falsely matches a BOM.
        fun at(i: Int) = if (bytes.size > i) bytes[i].toInt() and 0xff else -1
        return when {
            at(0) == 0xef && at(1) == 0xbb && at(2) == 0xbf -> Charsets.UTF_8 to 3
            at(0) == 0xfe && at(1) == 0xff -> Charsets.UTF_16BE to 2
            at(0) == 0xff && at(1) == 0xfe -> Charsets.UTF_16LE to 2
            else -> null
        }
    }

    private fun labelFromMeta(bytes: ByteArray): String? {
        // ISO-8859-1 maps each byte to one char, so ASCII markup survives whatever the real
        // encoding is.
        val head = String(bytes, 0, minOf(bytes.size, META_SCAN_BYTES), Charsets.ISO_8859_1)
        return META_CHARSET.find(head)?.groupValues?.get(1)
    }

    /**
     * WHATWG alias mapping with the UTF-16-from-meta rule: a page whose
     * meta claims UTF-16 is treated as UTF-8, while bytes with a UTF-16 BOM
     * take a path that never reaches here.
     */
    private fun charsetFor(label: String, fromMeta: Boolean): Charset? {
        val l = label.trim().lowercase()
        val candidates = when (l) {
            // WHATWG: the bare "utf-16" label is little-endian.
            "utf-16", "utf-16le", "utf-16be" ->
                listOf(if (fromMeta) "UTF-8" else if (l == "utf-16") "UTF-16LE" else l)
            // WHATWG: iso-8859-1 / latin1 / ascii and friends ARE
            // windows-1252 — documented divergence from ISO-Latin-1 bytes.
            "iso-8859-1", "latin1", "ascii", "us-ascii", "iso8859-1",
            "cp1252", "windows-1252" ->
                listOf("windows-1252")
            "gb2312", "gb_2312-80", "chinese", "csgb2312", "x-gbk", "gbk",
            "iso-ir-58", "gb18030" -> listOf("GB18030", "GBK")
            "big5", "big5-hkscs", "csbig5", "x-x-big5", "cn-big5" ->
                listOf("Big5-HKSCS", "Big5")
            "utf8", "unicode-1-1-utf-8" -> listOf("UTF-8")
            else -> listOf(l)
        }
        // The first supported name wins, e.g. "gbk" tries GB18030 and then GBK.
        for (name in candidates) {
            supported(name)?.let { return it }
        }
        return null
    }
}
