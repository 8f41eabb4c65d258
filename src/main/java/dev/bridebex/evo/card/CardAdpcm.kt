package dev.bridebex.evo.card

/**
 * IMA ADPCM (mono) decoder. Each block of blockAlign bytes starts with a 4-byte header: i16 first
 * sample, u8 step index, u8 reserved. The rest holds two 4-bit codes a byte, low nibble first, so a
 * 256-byte block gives 1 + 252 * 2 = 505 samples. A short last block gives what it holds.
 */
object CardAdpcm {
    private val INDEX = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8)
    private val STEP = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
    )

    /** Decodes [data] into 16-bit samples, stopping at [maxSamples]. */
    fun decode(data: ByteArray, blockAlign: Int, maxSamples: Int): ShortArray {
        val out = ShortArray(minOf(maxSamples.toLong(), samplesIn(data.size, blockAlign)).toInt())
        var n = 0
        var block = 0
        while (block + 4 <= data.size && n < out.size) {
            val end = minOf(block + blockAlign, data.size)
            var predictor = ((data[block].toInt() and 0xFF) or (data[block + 1].toInt() shl 8)).toShort().toInt()
            var index = (data[block + 2].toInt() and 0xFF).coerceIn(0, 88)
            out[n++] = predictor.toShort()
            var i = block + 4
            while (i < end && n < out.size) {
                for (shift in intArrayOf(0, 4)) {
                    if (n >= out.size) break
                    val code = (data[i].toInt() shr shift) and 0x0F
                    val step = STEP[index]
                    var diff = step shr 3
                    if (code and 4 != 0) diff += step
                    if (code and 2 != 0) diff += step shr 1
                    if (code and 1 != 0) diff += step shr 2
                    predictor = (if (code and 8 != 0) predictor - diff else predictor + diff).coerceIn(-32768, 32767)
                    index = (index + INDEX[code]).coerceIn(0, 88)
                    out[n++] = predictor.toShort()
                }
                i++
            }
            block += blockAlign
        }
        return out
    }

    private fun samplesIn(size: Int, blockAlign: Int): Long {
        val full = size / blockAlign
        val rest = size % blockAlign
        return full.toLong() * (1 + (blockAlign - 4) * 2) + if (rest >= 4) 1 + (rest - 4) * 2 else 0
    }
}
