package dev.bridebex.evo.scanner

import java.io.BufferedOutputStream
import java.io.OutputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Baseline JPEG encoder for one-component (greyscale) images, with the standard luminance
 * tables of ITU T.81 Annex K. Android's encoder writes every JPEG with three components, while
 * a grey page goes into the PDF as /DeviceGray, which wants exactly one.
 */
internal object GrayJpeg {

    private val ZIGZAG = IntArray(64).also { zz ->
        var k = 0
        for (s in 0..14) {
            val ys = if (s % 2 == 0) (minOf(s, 7) downTo maxOf(0, s - 7)) else (maxOf(0, s - 7)..minOf(s, 7))
            for (y in ys) zz[k++] = y * 8 + (s - y)
        }
    }

    private val LUMA_QUANT = intArrayOf(
        16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99,
    )

    private val DC_BITS = intArrayOf(0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0)
    private val DC_VALUES = IntArray(12) { it }
    private val AC_BITS = intArrayOf(0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d)

    /** Annex K.3.2, table K.5: the AC symbols in order of code length. */
    private val AC_VALUES = intArrayOf(
        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61,
        0x07, 0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52,
        0xd1, 0xf0, 0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25,
        0x26, 0x27, 0x28, 0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45,
        0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64,
        0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83,
        0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99,
        0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6,
        0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3,
        0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8,
        0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa,
    )

    /** Cosine basis: DCT[u*8 + x] = C(u)/2 · cos((2x + 1)uπ/16). */
    private val DCT = DoubleArray(64) {
        val u = it / 8
        val x = it % 8
        (if (u == 0) 1 / sqrt(2.0) else 1.0) / 2 * cos((2 * x + 1) * u * PI / 16)
    }

    fun write(out: OutputStream, gray: ByteArray, width: Int, height: Int, quality: Int) {
        require(width in 1..65535 && height in 1..65535 && gray.size >= width * height)
        val scale = if (quality < 50) 5000 / quality.coerceAtLeast(1) else 200 - 2 * quality.coerceAtMost(100)
        val quant = IntArray(64) { ((LUMA_QUANT[it] * scale + 50) / 100).coerceIn(1, 255) }
        val dc = huffman(DC_BITS, DC_VALUES)
        val ac = huffman(AC_BITS, AC_VALUES)

        val o = BufferedOutputStream(out)
        fun u16(v: Int) { o.write(v shr 8); o.write(v and 0xFF) }
        fun marker(m: Int, length: Int) { o.write(0xFF); o.write(m); u16(length) }
        o.write(0xFF); o.write(0xD8)
        marker(0xE0, 16)
        o.write("JFIF".toByteArray()); o.write(byteArrayOf(0, 1, 1, 0, 0, 1, 0, 1, 0, 0))
        marker(0xDB, 67)
        o.write(0)
        for (k in 0 until 64) o.write(quant[ZIGZAG[k]])
        marker(0xC0, 11)
        o.write(8); u16(height); u16(width); o.write(1); o.write(1); o.write(0x11); o.write(0)
        for ((cls, bits, values) in listOf(Triple(0x00, DC_BITS, DC_VALUES), Triple(0x10, AC_BITS, AC_VALUES))) {
            marker(0xC4, 3 + 16 + values.size)
            o.write(cls)
            bits.forEach { o.write(it) }
            values.forEach { o.write(it) }
        }
        marker(0xDA, 8)
        o.write(byteArrayOf(1, 1, 0, 0, 63, 0))

        val bits = BitWriter(o)
        val block = DoubleArray(64)
        val tmp = DoubleArray(64)
        val coef = IntArray(64)
        var lastDc = 0
        for (by in 0 until (height + 7) / 8) for (bx in 0 until (width + 7) / 8) {
            // Blocks past the edge repeat the last row and column.
            for (y in 0 until 8) for (x in 0 until 8) {
                val sy = minOf(by * 8 + y, height - 1)
                val sx = minOf(bx * 8 + x, width - 1)
                block[y * 8 + x] = (gray[sy * width + sx].toInt() and 0xFF) - 128.0
            }
            // F = DCT · f · DCTᵀ, rows then columns.
            for (y in 0 until 8) for (u in 0 until 8) {
                var s = 0.0
                for (x in 0 until 8) s += DCT[u * 8 + x] * block[y * 8 + x]
                tmp[y * 8 + u] = s
            }
            for (v in 0 until 8) for (u in 0 until 8) {
                var s = 0.0
                for (y in 0 until 8) s += DCT[v * 8 + y] * tmp[y * 8 + u]
                coef[v * 8 + u] = (s / quant[v * 8 + u]).roundToInt()
            }
            val diff = coef[0] - lastDc
            lastDc = coef[0]
            val dcSize = size(diff)
            bits.write(dc[dcSize], dc[dcSize + 256])
            bits.write(amplitude(diff, dcSize), dcSize)
            var run = 0
            for (k in 1 until 64) {
                val v = coef[ZIGZAG[k]]
                if (v == 0) { run++; continue }
                while (run > 15) { bits.write(ac[0xF0], ac[0xF0 + 256]); run -= 16 }
                val s = size(v)
                val symbol = (run shl 4) or s
                bits.write(ac[symbol], ac[symbol + 256])
                bits.write(amplitude(v, s), s)
                run = 0
            }
            if (run > 0) bits.write(ac[0], ac[256])
        }
        bits.flush()
        o.write(0xFF); o.write(0xD9)
        o.flush()
    }

    /** Bits needed for |v|: the JPEG magnitude category. */
    private fun size(v: Int): Int = 32 - Integer.numberOfLeadingZeros(if (v < 0) -v else v)

    /** A negative value is sent as its one's complement in [size] bits. */
    private fun amplitude(v: Int, size: Int): Int = if (v < 0) (v - 1) and ((1 shl size) - 1) else v

    /** Canonical codes (Annex C): code at [symbol], its length at [symbol + 256]. */
    private fun huffman(bits: IntArray, values: IntArray): IntArray {
        val table = IntArray(512)
        var code = 0
        var k = 0
        for (length in 1..16) {
            repeat(bits[length - 1]) {
                table[values[k]] = code
                table[values[k] + 256] = length
                code++
                k++
            }
            code = code shl 1
        }
        return table
    }

    /** MSB-first bit packing with 0xFF stuffing; the last byte is padded with ones. */
    private class BitWriter(private val out: OutputStream) {
        private var acc = 0
        private var count = 0

        fun write(value: Int, length: Int) {
            for (i in length - 1 downTo 0) {
                acc = (acc shl 1) or ((value shr i) and 1)
                if (++count == 8) emit()
            }
        }

        fun flush() {
            while (count != 0) write(1, 1)
        }

        private fun emit() {
            out.write(acc)
            if (acc == 0xFF) out.write(0)
            acc = 0
            count = 0
        }
    }
}
