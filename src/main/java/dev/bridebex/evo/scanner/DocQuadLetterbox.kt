package dev.bridebex.evo.scanner

import kotlin.math.min

/**
 * The aspect-preserving fit of a [srcW]×[srcH] image into the [dstW]×[dstH] model input:
 * the source is scaled by [scale] and centred, leaving pad bands of [offsetX] / [offsetY]
 * on either side. A letterbox point p maps back to the source as (p − offset) / scale.
 */
class DocQuadLetterbox private constructor(
    @JvmField val srcW: Int,
    @JvmField val srcH: Int,
    @JvmField val dstW: Int,
    @JvmField val dstH: Int,
    @JvmField val scale: Double,
    @JvmField val offsetX: Double,
    @JvmField val offsetY: Double,
) {
    /** Letterbox point → original-pixel point. */
    fun toOriginal(x: Double, y: Double): DoubleArray =
        doubleArrayOf((x - offsetX) / scale, (y - offsetY) / scale)

    companion object {
        @JvmStatic
        fun create(srcW: Int, srcH: Int, dstW: Int, dstH: Int): DocQuadLetterbox {
            require(srcW > 0 && srcH > 0 && dstW > 0 && dstH > 0) { "sizes must be positive" }
            // A 1000×500 source in 256×256 gives scale 0.256 and a 64 px band above and below.
            val scale = min(dstW.toDouble() / srcW, dstH.toDouble() / srcH)
            return DocQuadLetterbox(
                srcW, srcH, dstW, dstH, scale,
                (dstW - srcW * scale) / 2.0,
                (dstH - srcH * scale) / 2.0,
            )
        }
    }
}
