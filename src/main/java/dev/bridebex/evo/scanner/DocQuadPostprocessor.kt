package dev.bridebex.evo.scanner

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Turns DocQuadNet's output, four corner heatmaps (NCHW [1, 4, S, S], channel order
 * TL, TR, BR, BL), into a quad in the original image's pixels: the peak of each heatmap,
 * refined to sub-cell precision, mapped from heatmap cells to the 256×256 letterbox (cell
 * centres, stride letterbox / S) and from there through [DocQuadLetterbox] back to the source.
 */
object DocQuadPostprocessor {

    enum class PeakMode {
        /** Least-squares quadratic surface over the 5×5 cells around the peak; its vertex. */
        REFINE_5X5_QUADRATIC,
    }

    /** The chosen quad (4×[x, y], TL, TR, BR, BL, original pixels) and its weakest corner's peak. */
    class Result(private val quad: Array<DoubleArray>, private val confidence: Double) {
        fun chosenQuadOriginal(): Array<DoubleArray> = quad
        fun cornerConfidence(): Double = confidence
    }

    /** Null when [output] is not four square heatmaps or holds non-finite values. */
    @JvmStatic
    fun postprocess(output: FloatArray, letterbox: DocQuadLetterbox, mode: PeakMode): Result? {
        val side = sqrt(output.size / 4.0).toInt()
        if (side < 1 || 4 * side * side != output.size) return null
        if (output.any { !it.isFinite() }) return null
        val plane = side * side
        val strideX = letterbox.dstW.toDouble() / side
        val strideY = letterbox.dstH.toDouble() / side
        var confidence = Double.MAX_VALUE
        val corners = Array(4) { c ->
            var best = c * plane
            for (i in c * plane until (c + 1) * plane) if (output[i] > output[best]) best = i
            confidence = minOf(confidence, output[best].toDouble())
            val px = (best - c * plane) % side
            val py = (best - c * plane) / side
            val refined = when (mode) {
                PeakMode.REFINE_5X5_QUADRATIC -> refineQuadratic(output, c * plane, side, px, py)
            }
            letterbox.toOriginal((refined[0] + 0.5) * strideX, (refined[1] + 0.5) * strideY)
        }
        return Result(canonicalizeQuadOrderV1(corners), confidence)
    }

    /**
     * Fits f = a + b·u + c·v + d·u² + e·uv + g·v² to the cells within 2 of (px, py) and returns
     * the fitted maximum; the integer peak when the surface has no maximum there.
     */
    private fun refineQuadratic(h: FloatArray, base: Int, side: Int, px: Int, py: Int): DoubleArray {
        val ata = Array(6) { DoubleArray(7) }
        for (v in -2..2) for (u in -2..2) {
            val x = px + u
            val y = py + v
            if (x < 0 || y < 0 || x >= side || y >= side) continue
            val row = doubleArrayOf(1.0, u.toDouble(), v.toDouble(), (u * u).toDouble(), (u * v).toDouble(), (v * v).toDouble())
            val f = h[base + y * side + x].toDouble()
            for (i in 0 until 6) {
                for (j in 0 until 6) ata[i][j] += row[i] * row[j]
                ata[i][6] += row[i] * f
            }
        }
        val k = solve(ata) ?: return doubleArrayOf(px.toDouble(), py.toDouble())
        // Vertex: [2d e; e 2g]·[u v] = −[b c]; a maximum needs a negative-definite Hessian.
        val hxx = 2 * k[3]
        val hxy = k[4]
        val hyy = 2 * k[5]
        val det = hxx * hyy - hxy * hxy
        if (hxx >= 0 || det <= 0) return doubleArrayOf(px.toDouble(), py.toDouble())
        val du = (-k[1] * hyy + k[2] * hxy) / det
        val dv = (-k[2] * hxx + k[1] * hxy) / det
        // The vertex is trusted only inside the fitted window.
        if (abs(du) > 2 || abs(dv) > 2) return doubleArrayOf(px.toDouble(), py.toDouble())
        return doubleArrayOf(px + du, py + dv)
    }

    /** Gauss–Jordan with partial pivoting on an n×(n+1) augmented matrix; null when singular. */
    private fun solve(m: Array<DoubleArray>): DoubleArray? {
        val n = m.size
        for (col in 0 until n) {
            val pivot = (col until n).maxBy { abs(m[it][col]) }
            if (abs(m[pivot][col]) < 1e-12) return null
            val t = m[pivot]; m[pivot] = m[col]; m[col] = t
            for (r in 0 until n) {
                if (r == col) continue
                val f = m[r][col] / m[col][col]
                for (c in col..n) m[r][c] -= f * m[col][c]
            }
        }
        return DoubleArray(n) { m[it][n] / m[it][it] }
    }

    /**
     * Orders four points TL, TR, BR, BL: by angle around their centroid, clockwise on screen
     * (y grows downward), starting from the point with the smallest x + y. Returns new arrays.
     */
    @JvmStatic
    fun canonicalizeQuadOrderV1(quad: Array<DoubleArray>): Array<DoubleArray> {
        val cx = quad.sumOf { it[0] } / quad.size
        val cy = quad.sumOf { it[1] } / quad.size
        val byAngle = quad.sortedBy { atan2(it[1] - cy, it[0] - cx) }
        val start = byAngle.indices.minBy { byAngle[it][0] + byAngle[it][1] }
        return Array(quad.size) { byAngle[(start + it) % quad.size].copyOf() }
    }
}
