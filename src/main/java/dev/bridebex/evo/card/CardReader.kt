package dev.bridebex.evo.card

/**
 * Little-endian reader over one card record. Reading past the end throws [CardFrameException].
 */
class CardReader(private val data: ByteArray) {
    private var pos = 0

    /** Bytes not read yet. */
    val remaining: Int get() = data.size - pos

    private fun take(count: Int): Int {
        if (count < 0 || count > remaining) throw CardFrameException("short frame")
        val at = pos
        pos += count
        return at
    }

    private fun le(count: Int): Long {
        val at = take(count)
        var value = 0L
        for (i in count - 1 downTo 0) value = (value shl 8) or (data[at + i].toLong() and 0xFF)
        return value
    }

    fun u8(): Int = le(1).toInt()

    fun u16(): Int = le(2).toInt()

    /** Signed 16-bit, e.g. 0xFF, 0xFF gives -1. */
    fun i16(): Int = le(2).toInt().toShort().toInt()

    fun u32(): Long = le(4)

    /** All 64 bits; a signed value comes back as its two's complement. */
    fun u64(): Long = le(8)

    fun bytes(count: Int): ByteArray {
        val at = take(count)
        return data.copyOfRange(at, at + count)
    }
}
