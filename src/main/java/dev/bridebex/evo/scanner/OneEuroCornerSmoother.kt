package dev.bridebex.evo.scanner

import kotlin.math.PI
import kotlin.math.abs

/**
 * One-euro filter (Casiez et al.) on each of the eight corner coordinates of a live quad.
 * Coordinates are filtered as fractions of the frame, so the parameters hold for any
 * resolution: slow movement is smoothed strongly ([minCutoff]), fast movement follows with
 * little lag ([beta]). A change of frame size starts over.
 */
class OneEuroCornerSmoother(
    private val minCutoff: Double,
    private val beta: Double,
    private val dCutoff: Double,
) {
    private var last: DoubleArray? = null
    private var lastDx = DoubleArray(8)
    private var lastMs = 0L
    private var lastW = 0
    private var lastH = 0

    /** Filters [corners] (4×[x, y] in frame pixels) seen at [nowMs]; returns new arrays. */
    fun apply(corners: Array<DoubleArray>, nowMs: Long, width: Int, height: Int): Array<DoubleArray> {
        val x = DoubleArray(8) { corners[it / 2][it % 2] / if (it % 2 == 0) width else height }
        val prev = last
        val dt = (nowMs - lastMs) / 1000.0
        val out = if (prev == null || width != lastW || height != lastH || dt <= 0.0) {
            lastDx = DoubleArray(8)
            x
        } else {
            DoubleArray(8) { i ->
                val dx = lowPass(lastDx[i], (x[i] - prev[i]) / dt, alpha(dCutoff, dt))
                lastDx[i] = dx
                lowPass(prev[i], x[i], alpha(minCutoff + beta * abs(dx), dt))
            }
        }
        last = out
        lastMs = nowMs
        lastW = width
        lastH = height
        return Array(4) { doubleArrayOf(out[it * 2] * width, out[it * 2 + 1] * height) }
    }

    /** Forgets the history: the next quad passes through unchanged. */
    fun reset() {
        last = null
    }

    private fun lowPass(prev: Double, value: Double, a: Double) = prev + a * (value - prev)

    /** Smoothing factor of a first-order low pass at [cutoff] Hz over [dt] seconds. */
    private fun alpha(cutoff: Double, dt: Double): Double {
        val tau = 1.0 / (2 * PI * cutoff)
        return 1.0 / (1.0 + tau / dt)
    }

    companion object {
        /** 1 Hz at rest, opening up by 4 Hz per frame width per second of corner speed. */
        fun withDefaults() = OneEuroCornerSmoother(minCutoff = 1.0, beta = 4.0, dCutoff = 1.0)
    }
}
