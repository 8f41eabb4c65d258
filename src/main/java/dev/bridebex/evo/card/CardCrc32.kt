/*
 * Computes CRC-32 by table lookup, one byte at a time; the 256-entry table is built once by
 * shifting each byte value eight times.
 */
package dev.bridebex.evo.card

/**
 * IEEE CRC-32(多项式 0xEDB88320,反射)。
 */
object CardCrc32 {
    private val table = IntArray(256).also { t ->
        for (n in 0..255) {
            var c = n
            repeat(8) { c = if ((c and 1) != 0) (0xEDB88320.toInt() xor (c ushr 1)) else (c ushr 1) }
            t[n] = c
        }
    }

    /** 对 [data][start, end) 计算 CRC-32,返回无符号 32-bit(Long)。 */
    fun of(data: ByteArray, start: Int = 0, end: Int = data.size): Long {
        var c = -1 // 0xFFFFFFFF
        for (i in start until end) {
            c = (c ushr 8) xor table[(c xor data[i].toInt()) and 0xFF]
        }
        // The final register is inverted and masked, so the result lies in 0..0xFFFFFFFF.
        return c.inv().toLong() and 0xFFFFFFFFL
    }
}
