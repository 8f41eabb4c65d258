package dev.bridebex.evo.scanner

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanPipelineQuadTest {

    @Test
    fun letterboxRoundTrip() {
        for ((w, h) in listOf(1000 to 500, 300 to 900)) {
            val lb = DocQuadLetterbox.create(w, h, 256, 256)
            // The whole source fits, centred, touching two opposite sides.
            assertEquals(minOf(256.0 / w, 256.0 / h), lb.scale, 1e-12)
            assertEquals(256.0, 2 * lb.offsetX + w * lb.scale, 1e-9)
            assertEquals(256.0, 2 * lb.offsetY + h * lb.scale, 1e-9)
            for (p in listOf(doubleArrayOf(0.0, 0.0), doubleArrayOf(w.toDouble(), h.toDouble()), doubleArrayOf(w / 3.0, h * 0.7))) {
                // Forward as DocQuadDetector draws the board, back as the postprocessor maps peaks.
                val back = lb.toOriginal(lb.offsetX + p[0] * lb.scale, lb.offsetY + p[1] * lb.scale)
                assertArrayEquals(p, back, 1e-9)
            }
        }
    }

    /**
     * Four 64×64 heatmaps whose peaks (paraboloids, so the 5×5 quadratic fit is exact) sit
     * between cells, one near the border and the channels out of corner order.
     */
    @Test
    fun syntheticHeatmapsGiveTheQuadInOriginalPixels() {
        val lb = DocQuadLetterbox.create(1000, 500, 256, 256)
        val quad = arrayOf(doubleArrayOf(12.0, 30.0), doubleArrayOf(880.0, 60.0), doubleArrayOf(900.0, 440.0), doubleArrayOf(100.0, 420.0))
        val heights = floatArrayOf(0.9f, 0.6f, 0.8f, 0.7f)
        val channels = intArrayOf(2, 0, 3, 1)
        val output = FloatArray(4 * 64 * 64)
        for (c in 0 until 4) {
            val p = quad[channels[c]]
            // Original pixel → letterbox → heatmap cell (cell centres at (i + 0.5) · 4).
            val hx = (lb.offsetX + p[0] * lb.scale) / 4 - 0.5
            val hy = (lb.offsetY + p[1] * lb.scale) / 4 - 0.5
            for (y in 0 until 64) for (x in 0 until 64) {
                val d2 = (x - hx) * (x - hx) + (y - hy) * (y - hy)
                output[c * 4096 + y * 64 + x] = maxOf(0.0, heights[c] * (1 - d2 / 40)).toFloat()
            }
        }
        val result = DocQuadPostprocessor.postprocess(output, lb, DocQuadPostprocessor.PeakMode.REFINE_5X5_QUADRATIC)!!
        val found = result.chosenQuadOriginal()
        for (i in 0 until 4) assertArrayEquals("corner $i", quad[i], found[i], 0.01)
        assertEquals(0.6, result.cornerConfidence(), 0.01) // the weakest peak
        // Not four square heatmaps, or a broken value: no result.
        assertNull(DocQuadPostprocessor.postprocess(FloatArray(4 * 64 * 63), lb, DocQuadPostprocessor.PeakMode.REFINE_5X5_QUADRATIC))
        output[5] = Float.NaN
        assertNull(DocQuadPostprocessor.postprocess(output, lb, DocQuadPostprocessor.PeakMode.REFINE_5X5_QUADRATIC))
    }

    @Test
    fun quadsAreOrderedAndCheckedForUse() {
        val shuffled = doubleArrayOf(90.0, 85.0, 10.0, 12.0, 8.0, 95.0, 92.0, 5.0)
        val ordered = ScanGeometry.ordered(shuffled)
        assertArrayEquals(doubleArrayOf(10.0, 12.0, 92.0, 5.0, 90.0, 85.0, 8.0, 95.0), ordered, 0.0)
        assertTrue(ScanGeometry.isUsable(ordered))
        // As given, the shuffled corners cross; a dent or a sliver is not usable either.
        assertTrue(DocQuadScore.selfIntersects(ScanGeometry.nested(shuffled)))
        assertFalse(ScanGeometry.isUsable(shuffled))
        assertFalse(ScanGeometry.isUsable(doubleArrayOf(0.0, 0.0, 10.0, 0.0, 3.0, 3.0, 0.0, 10.0)))
        assertFalse(ScanGeometry.isUsable(doubleArrayOf(0.0, 0.0, 10.0, 0.0, 10.0, 0.05, 0.0, 0.05)))
        assertEquals(50.0, DocQuadScore.areaAbs(ScanGeometry.nested(doubleArrayOf(0.0, 0.0, 10.0, 0.0, 10.0, 5.0, 0.0, 5.0))), 0.0)
    }

    @Test
    fun smootherFollowsAStep() {
        val smoother = OneEuroCornerSmoother.withDefaults()
        fun quad(dx: Double) = Array(4) { doubleArrayOf(100.0 + dx + it * 200, 50.0 + it * 100) }
        var t = 0L
        repeat(10) { smoother.apply(quad(0.0), t, 1000, 800); t += 33 }
        // The first frame after a 300 px jump lands between the old and the new place...
        val first = smoother.apply(quad(300.0), t, 1000, 800)[0][0]
        assertTrue("$first", first > 110 && first < 390)
        // ...and within a second the outline has caught up.
        var x = first
        repeat(30) { t += 33; x = smoother.apply(quad(300.0), t, 1000, 800)[0][0] }
        assertEquals(400.0, x, 1.0)
        assertEquals(50.0, smoother.apply(quad(300.0), t + 33, 1000, 800)[0][1], 1e-9)
        // After a reset the next outline is taken as it is.
        smoother.reset()
        assertEquals(100.0, smoother.apply(quad(0.0), t + 66, 1000, 800)[0][0], 0.0)
    }
}
