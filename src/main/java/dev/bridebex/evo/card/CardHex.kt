package dev.bridebex.evo.card

import java.security.MessageDigest

/** Lower-case hex of [bytes], two digits a byte. */
fun cardHex(bytes: ByteArray): String =
    bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

/** Bytes of a hex string (either case); an odd length or a non-hex digit throws. */
fun cardBytes(hex: String): ByteArray {
    require(hex.length % 2 == 0) { "odd hex length" }
    return ByteArray(hex.length / 2) { i ->
        val hi = Character.digit(hex[2 * i], 16)
        val lo = Character.digit(hex[2 * i + 1], 16)
        require(hi >= 0 && lo >= 0) { "not hex" }
        ((hi shl 4) or lo).toByte()
    }
}

/** Constant-time comparison, so a MAC check tells nothing by its timing. */
fun cardBytesEqual(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)
