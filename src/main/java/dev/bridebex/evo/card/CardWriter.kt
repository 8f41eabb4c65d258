package dev.bridebex.evo.card

import java.io.ByteArrayOutputStream

/** Little-endian builder of one card record; each call appends and returns the writer. */
class CardWriter {
    private val out = ByteArrayOutputStream()

    private fun le(value: Long, count: Int) = apply {
        for (i in 0 until count) out.write((value ushr (8 * i)).toInt() and 0xFF)
    }

    fun u8(value: Int) = le(value.toLong(), 1)

    fun u16(value: Int) = le(value.toLong(), 2)

    fun i16(value: Int) = le(value.toLong(), 2)

    fun u32(value: Long) = le(value, 4)

    fun u64(value: Long) = le(value, 8)

    fun bytes(value: ByteArray) = apply { out.write(value) }

    fun done(): ByteArray = out.toByteArray()
}
