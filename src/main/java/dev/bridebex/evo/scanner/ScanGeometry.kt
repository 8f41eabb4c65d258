package dev.bridebex.evo.scanner

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object ScanGeometry {

    /**
     * Maps ONE point on the unrotated frame into the frame rotated clockwise by
     * [degrees] ∈ {0,90,180,270}. w,h are the UNROTATED frame's; the oriented
     * frame is (w,h) for 0/180 and (h,w) for 90/270.
     *   0:  (x, y)
     *   90: (h − y, x)
     *   180:(w − x, h − y)
     *   270:(y, w − x)
     */
    fun rotatePoint(x: Double, y: Double, w: Double, h: Double, degrees: Int): DoubleArray =
        when (normalize(degrees)) {
            // With w = 4 and h = 3, the point (1,0) maps to (3,1) in the 3-wide oriented frame.
            90 -> doubleArrayOf(h - y, x)
            180 -> doubleArrayOf(w - x, h - y)
            270 -> doubleArrayOf(y, w - x)
            else -> doubleArrayOf(x, y)
        }

    /** Inverse of [rotatePoint]: oriented-frame point → unrotated frame. */
    fun unrotatePoint(x: Double, y: Double, w: Double, h: Double, degrees: Int): DoubleArray =
        when (normalize(degrees)) {
            // Undoing 90°, the point (3,1) with h = 3 returns to (1,0).
            90 -> doubleArrayOf(y, h - x)
            180 -> doubleArrayOf(w - x, h - y) // self-inverse
            270 -> doubleArrayOf(w - y, x)
            else -> doubleArrayOf(x, y)
        }

    /** The oriented frame's (w,h) for a clockwise rotation. */
    fun rotatedSize(w: Int, h: Int, degrees: Int): IntArray =
        if (normalize(degrees) % 180 == 0) intArrayOf(w, h) else intArrayOf(h, w)

    /** Normalise any clockwise degrees, negative ones included, into 0..359:
     * ((deg % 360) + 360) % 360. Not clamped to the four cardinals. */
    fun normalize(degrees: Int): Int = (degrees % 360 + 360) % 360

    /**
     * The default crop quad: the image inset by [fraction] on every edge,
     * ordered TL, TR, BR, BL. Normalised corners.
     */
    fun insetQuad(fraction: Float = 0.06f): FloatArray = floatArrayOf(
        fraction, fraction,
        1f - fraction, fraction,
        1f - fraction, 1f - fraction,
        fraction, 1f - fraction,
    )

    /** The whole frame as a quad — the "no crop" fallback. */
    fun fullQuad(): FloatArray = insetQuad(0f)

    /**
     * Given a TL,TR,BR,BL quad (8 doubles, un-clamped), the [w,h] of the
     * perspective-warped crop: each output side is the longer of its two
     * opposite quad side lengths, uniformly downscaled so the long side is
     * ≤ [maxLongSide], rounded, and at least 1.
     */
    fun outputSize(quad: DoubleArray, maxLongSide: Int): IntArray {
        require(quad.size == 8) { "quad must have 8 values" }
        val topW = hypot(quad[2] - quad[0], quad[3] - quad[1]) // TL → TR
        val rightH = hypot(quad[4] - quad[2], quad[5] - quad[3]) // TR → BR
        val botW = hypot(quad[4] - quad[6], quad[5] - quad[7]) // BR → BL
        val leftH = hypot(quad[6] - quad[0], quad[7] - quad[1]) // BL → TL
        val wNative = max(topW, botW)
        val hNative = max(leftH, rightH)
        // The scale is capped at 1, so small crops are never upscaled, and the 1.0 floor avoids
        // dividing by zero for a collapsed quad. A 3000×2000 quad with a limit of 2048 gives
        // 2048×1365.
        val scale = min(1.0, maxLongSide / max(max(wNative, hNative), 1.0))
        // A degenerate quad still yields at least 1×1.
        return intArrayOf(max(1, (wNative * scale).roundToInt()), max(1, (hNative * scale).roundToInt()))
    }

    /**
     * Puts a quad (8 un-clamped doubles) into canonical TL,TR,BR,BL order in
     * its own frame, delegating to `DocQuadPostprocessor.canonicalizeQuadOrderV1`.
     */
    fun ordered(quad: DoubleArray): DoubleArray = flat(DocQuadPostprocessor.canonicalizeQuadOrderV1(nested(quad)))

    /** A quad is USABLE when it has the full 8 finite values and, as given,
     * forms a convex, non-self-intersecting quad of area ≥ [minArea].
     * Non-finite corners FAIL. */
    fun isUsable(quad: DoubleArray, minArea: Double = 1.0): Boolean {
        if (quad.size != 8) return false
        // Non-finite values are rejected before the geometric tests ever see them.
        if (quad.any { !it.isFinite() }) return false
        val p = nested(quad)
        return DocQuadScore.isConvex(p) && !DocQuadScore.selfIntersects(p) &&
            DocQuadScore.areaAbs(p) >= minArea
    }

    /// The two quad views: flat 8 doubles and Array<DoubleArray> of [x,y].
    fun nested(quad: DoubleArray): Array<DoubleArray> =
        Array(4) { doubleArrayOf(quad[it * 2], quad[it * 2 + 1]) }

    /**
     * it / 2 selects the corner and it % 2 selects x or y, mirroring nested.
     */
    fun flat(quad: Array<DoubleArray>): DoubleArray =
        DoubleArray(8) { quad[it / 2][it % 2] }

    /** Un-normalise a normalised TL,TR,BR,BL quad into [w,h] pixels. */
    fun denormalize(quad: FloatArray, w: Int, h: Int): DoubleArray =
        DoubleArray(8) { (if (it % 2 == 0) w else h) * quad[it].toDouble() }

    /**
     * Normalise a TL,TR,BR,BL quad in [w,h] pixels → 0..1, clamping each
     * coordinate into the frame.
     */
    fun normalizeQuad(quad: DoubleArray, w: Int, h: Int): FloatArray = FloatArray(8) {
        (quad[it] / if (it % 2 == 0) w else h).coerceIn(0.0, 1.0).toFloat()
    }
}
