package dev.bridebex.evo.scanner

import kotlin.math.abs

/** Shape tests on a 4-corner quad given as four [x, y] points in drawing order. */
object DocQuadScore {

    /** Every turn along the closed outline goes the same way, none of them straight. */
    fun isConvex(p: Array<DoubleArray>): Boolean {
        if (p.size != 4) return false
        var sign = 0.0
        for (i in 0 until 4) {
            val z = cross(p[i], p[(i + 1) % 4], p[(i + 2) % 4])
            if (!z.isFinite() || z == 0.0) return false
            if (sign == 0.0) sign = Math.signum(z) else if (Math.signum(z) != sign) return false
        }
        return true
    }

    /** Whether one of the two pairs of opposite edges crosses (a "bow tie"). */
    fun selfIntersects(p: Array<DoubleArray>): Boolean =
        segmentsCross(p[0], p[1], p[2], p[3]) || segmentsCross(p[1], p[2], p[3], p[0])

    /** Shoelace area, without sign. */
    fun areaAbs(p: Array<DoubleArray>): Double {
        var twice = 0.0
        for (i in p.indices) {
            val a = p[i]
            val b = p[(i + 1) % p.size]
            twice += a[0] * b[1] - b[0] * a[1]
        }
        return abs(twice) / 2.0
    }

    /** z of (b − a) × (c − b). */
    private fun cross(a: DoubleArray, b: DoubleArray, c: DoubleArray): Double =
        (b[0] - a[0]) * (c[1] - b[1]) - (b[1] - a[1]) * (c[0] - b[0])

    private fun orient(a: DoubleArray, b: DoubleArray, c: DoubleArray): Double =
        Math.signum((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]))

    /** Proper crossing: each segment's ends lie strictly on opposite sides of the other. */
    private fun segmentsCross(a: DoubleArray, b: DoubleArray, c: DoubleArray, d: DoubleArray): Boolean =
        orient(a, b, c) * orient(a, b, d) < 0 && orient(c, d, a) * orient(c, d, b) < 0
}
