package dev.bridebex.evo.scanner

/**
 * The client-side enhancement filters that run on the warped page: a greyscale
 * levels stretch ([grey]), a Bradley–Roth adaptive threshold ([blackWhite]) and
 * a background-flattening colour clean-up ([enhance]). Pure Kotlin, working on
 * ARGB pixel arrays and one-byte-per-pixel luma.
 */
object ScanFilters {

    /** Bradley–Roth threshold: a pixel is black when it is at most (100 − T)% of its local mean. */
    private const val BRADLEY_T = 15

    /** Channel percentile taken as paper white in [enhance]. */
    private const val PAPER_WHITE = 0.95

    /** Chroma gain around luma in [enhance]. */
    private const val SATURATION = 1.15f

    /** Unsharp-mask strength in [enhance]. */
    private const val SHARPEN = 0.35f

    /** Warped ARGB → BT.601 luma, one byte per pixel. */
    fun luminance(argb: IntArray): ByteArray {
        val out = ByteArray(argb.size)
        for (i in argb.indices) out[i] = luma(argb[i]).toByte()
        return out
    }

    /** One grayscale byte per pixel → opaque ARGB. */
    fun grayToArgb(gray: ByteArray): IntArray {
        val out = IntArray(gray.size)
        for (i in gray.indices) {
            // Kotlin Byte is signed, so the mask recovers 0..255.
            val y = gray[i].toInt() and 0xFF
            out[i] = (0xFF shl 24) or (y shl 16) or (y shl 8) or y
        }
        return out
    }

    /**
     * GREYSCALE — luma stretched linearly between its 1st and 99th percentiles
     * over the whole image. A nearly flat page (range below 8 levels) is
     * returned as plain luma.
     */
    fun grey(argb: IntArray, width: Int, height: Int): ByteArray {
        checkSize(argb, width, height)
        val lum = luminance(argb)
        val hist = histogram(lum)
        val n = lum.size
        val loBp = percentile(hist, n, 0.01)
        val hiBp = percentile(hist, n, 0.99)
        val range = hiBp - loBp
        // Stretching a range under 8 levels would amplify noise more than 30×.
        if (range < 8) return lum // flat page: nothing to stretch
        val lut = ByteArray(256)
        // With lo = 20 and hi = 220, level 120 maps to 100 × 255 / 200 = 127. Levels below lo go
        // negative and clamp to 0.
        for (i in 0..255) lut[i] = (((i - loBp) * 255 / range).coerceIn(0, 255)).toByte()
        val out = ByteArray(lum.size)
        for (i in lum.indices) out[i] = lut[lum[i].toInt() and 0xFF]
        return out
    }

    /**
     * BLACK & WHITE — Bradley–Roth adaptive threshold over an integral image, so
     * every pixel is compared to its *local* mean rather than one whole-image
     * threshold.
     */
    fun blackWhite(argb: IntArray, width: Int, height: Int): ByteArray {
        checkSize(argb, width, height)
        // The integral image holds Int sums and its largest cell is 255 × width × height, so this
        // keeps every cell from overflowing. For example, 4000×3000 needs 3.06e9 and is rejected,
        // while 2048×2048 needs 1.07e9 and passes.
        require(width.toLong() * height * 255L < Int.MAX_VALUE) { "image too large for the threshold" }
        val s = luminance(argb)
        val iw = width + 1
        // The extra zero row and column let box sums at the top and left edges use the same four
        // lookups.
        val integral = IntArray((height + 1) * iw)
        for (y in 0 until height) {
            var rowSum = 0
            for (x in 0 until width) {
                rowSum += s[y * width + x].toInt() and 0xFF
                // Adding the cell above to the running row sum makes each cell the sum of the
                // rectangle from (0,0) to (x,y).
                integral[(y + 1) * iw + (x + 1)] = integral[y * iw + (x + 1)] + rowSum
            }
        }
        // This is the half-window size, at least 4 px. A 1600 px long side gives 50, so boxes are
        // up to 101×101.
        val win = maxOf(4, maxOf(width, height) / 32)
        val out = ByteArray(s.size)
        for (y in 0 until height) {
            val y0 = maxOf(0, y - win)
            val y1 = minOf(height, y + win + 1)
            for (x in 0 until width) {
                val x0 = maxOf(0, x - win)
                val x1 = minOf(width, x + win + 1)
                // The four-corner lookup gives the sum over [x0,x1)×[y0,y1) in constant time. The
                // window is clipped at the image edges, which is why count is recomputed for each
                // pixel.
                val sum = integral[y1 * iw + x1] - integral[y0 * iw + x1] -
                    integral[y1 * iw + x0] + integral[y0 * iw + x0]
                val count = (x1 - x0).toLong() * (y1 - y0).toLong()
                val v = s[y * width + x].toInt() and 0xFF
                // This is the Bradley–Roth test done in Long integer math, with no division. A
                // pixel goes black when v × count × 100 ≤ sum × 85. With a local mean of 200, v =
                // 170 is black and v = 171 is white.
                out[y * width + x] = if (v * count * 100L <= sum * (100L - BRADLEY_T)) 0 else 0xFF.toByte()
            }
        }
        return out
    }

    /**
     * COLOUR — scanner-like clean-up:
     *
     *  1. A smooth background-illumination model is estimated ([Background]).
     *  2. Each channel is scaled by 255 / background, so paper tends to white.
     *  3. Each channel is stretched linearly from the 1st luma percentile (black)
     *     to that channel's [PAPER_WHITE] percentile (white); a range under 32
     *     levels is left unstretched.
     *  4. Chroma is boosted around luma by [SATURATION].
     *  5. A light unsharp mask ([SHARPEN]) crispens the ink.
     */
    fun enhance(argb: IntArray, width: Int, height: Int): IntArray {
        checkSize(argb, width, height)
        // 1. Background model from the luminance of the page.
        val lum = luminance(argb)
        val bg = Background.estimate(lum, width, height)

        // 2. Per-pixel divide-by-background, accumulating RGB + luma histograms.
        val pr = IntArray(argb.size)
        val pg = IntArray(argb.size)
        val pb = IntArray(argb.size)
        val lumHist = IntArray(256)
        val rHist = IntArray(256)
        val gHist = IntArray(256)
        val bHist = IntArray(256)
        var idx = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                val px = argb[idx]
                // Scale so the local background maps to 255, clipping anything brighter.
                val scale = 255f / bg.at(x, y)
                val r = (((px shr 16) and 0xFF) * scale).toInt().coerceAtMost(255)
                val g = (((px shr 8) and 0xFF) * scale).toInt().coerceAtMost(255)
                val b = ((px and 0xFF) * scale).toInt().coerceAtMost(255)
                pr[idx] = r; pg[idx] = g; pb[idx] = b
                // The weights sum to 256, so shr 8 keeps the index within 0..255.
                lumHist[(77 * r + 150 * g + 29 * b) shr 8]++
                rHist[r]++; gHist[g]++; bHist[b]++
                idx++
            }
        }
        val n = argb.size
        // 3. Shared black point from luma, per-channel white points from paper.
        val loBp = percentile(lumHist, n, 0.01)
        val rLevels = levelsTo(loBp, percentile(rHist, n, PAPER_WHITE))
        val gLevels = levelsTo(loBp, percentile(gHist, n, PAPER_WHITE))
        val bLevels = levelsTo(loBp, percentile(bHist, n, PAPER_WHITE))

        // 4. Apply levels and boost saturation around luma.
        val out = IntArray(argb.size)
        for (i in out.indices) {
            val r = rLevels[pr[i]]; val g = gLevels[pg[i]]; val b = bLevels[pb[i]]
            val l = (77 * r + 150 * g + 29 * b) shr 8
            out[i] = pack(saturate(r, l), saturate(g, l), saturate(b, l))
        }
        // 5. Sharpen.
        return sharpen(out, width, height)
    }

    /**
     * Lookup table for a linear `(v - lo) * 255 / (hi - lo)` stretch, clipped to
     * 0..255; the identity when the range is under 32 levels.
     */
    private fun levelsTo(lo: Int, hi: Int): IntArray {
        val range = hi - lo
        val lut = IntArray(256)
        if (range >= 32) {
            // With lo = 10 and hi = 240, level 125 maps to 115 × 255 / 230 = 127.
            for (i in 0..255) lut[i] = ((i - lo) * 255 / range).coerceIn(0, 255)
        } else {
            for (i in 0..255) lut[i] = i
        }
        return lut
    }

    /** Pushes a channel value away from the pixel's luma [l] by [SATURATION]. */
    private fun saturate(v: Int, l: Int): Int = (l + (v - l) * SATURATION).toInt().coerceIn(0, 255)

    /** 4-neighbour unsharp mask on interior pixels; the one-pixel border is copied unchanged. */
    private fun sharpen(src: IntArray, width: Int, height: Int): IntArray {
        // Neighbours are read from src, so already-sharpened pixels never feed into later ones.
        val out = src.copyOf()
        if (width >= 3 && height >= 3) {
            for (y in 1 until height - 1) {
                for (x in 1 until width - 1) {
                    val i = y * width + x
                    val c = src[i]
                    val n = src[i - width]
                    val s = src[i + width]
                    val e = src[i + 1]
                    val w = src[i - 1]
                    out[i] = pack(
                        sharpenChannel(c, n, s, e, w, 16),
                        sharpenChannel(c, n, s, e, w, 8),
                        sharpenChannel(c, n, s, e, w, 0),
                    )
                }
            }
        }
        return out
    }

    private fun sharpenChannel(c: Int, n: Int, s: Int, e: Int, w: Int, shift: Int): Int {
        val v = ((c shr shift) and 0xFF).toFloat()
        val mean = (((n shr shift) and 0xFF) + ((s shr shift) and 0xFF) +
            ((e shr shift) and 0xFF) + ((w shr shift) and 0xFF)) / 4f
        // With v = 100 and a neighbour mean of 120, the result is 100 − 20 × 0.35 = 93.
        return (v + (v - mean) * SHARPEN).toInt().coerceIn(0, 255)
    }

    private fun histogram(lum: ByteArray): IntArray {
        val h = IntArray(256)
        var i = 0
        while (i < lum.size) { h[lum[i].toInt() and 0xFF]++; i++ }
        return h
    }

    /** The smallest level whose cumulative count reaches [p] of [total] (at least one pixel). */
    fun percentile(hist: IntArray, total: Int, p: Double): Int {
        // The target is at least 1, so p = 0 returns the darkest occupied level rather than 0. For
        // example, 1000 pixels at p = 0.01 gives the 10th darkest pixel's level.
        val target = (total * p).toLong().coerceAtLeast(1L)
        var cum = 0L
        for (i in 0..255) { cum += hist[i]; if (cum >= target) return i }
        // Reached only when the histogram holds fewer pixels than the target.
        return 255
    }

    /**
     * Smooth background-illumination model: the luminance image is divided into
     * square blocks (about 24 along the long side, at least 8 px each), each
     * block's 90th-percentile level becomes a grid node, and the grid is
     * bilinearly interpolated per pixel. The grid is first lifted to the
     * brightest node of each 3×3 neighbourhood, then averaged over the 3×3
     * neighbourhood, and finally floored at half the smoothed top decile
     * (at least 48).
     */
    private class Background(private val grid: FloatArray, private val gw: Int, private val gh: Int, private val block: Int) {
        fun at(x: Int, y: Int): Float {
            // Grid node k sits at the centre of block k. With block 8, x = 12 maps to 1.0625, and
            // x = 3 maps to −0.0625, which is clamped to 0, so edge pixels take the edge node's
            // value.
            val fx = ((x + 0.5f) / block - 0.5f).coerceIn(0f, (gw - 1).toFloat())
            val fy = ((y + 0.5f) / block - 0.5f).coerceIn(0f, (gh - 1).toFloat())
            val x0 = fx.toInt(); val y0 = fy.toInt()
            val x1 = minOf(x0 + 1, gw - 1); val y1 = minOf(y0 + 1, gh - 1)
            val dx = fx - x0; val dy = fy - y0
            val top = grid[y0 * gw + x0] * (1f - dx) + grid[y0 * gw + x1] * dx
            val bot = grid[y1 * gw + x0] * (1f - dx) + grid[y1 * gw + x1] * dx
            return top * (1f - dy) + bot * dy
        }

        companion object {
            fun estimate(lum: ByteArray, width: Int, height: Int): Background {
                val block = maxOf(8, maxOf(width, height) / 24)
                // Ceiling division gives a partial last block its own node.
                val gw = (width + block - 1) / block
                val gh = (height + block - 1) / block
                val grid = FloatArray(gw * gh)
                val hist = IntArray(256)
                for (by in 0 until gh) for (bx in 0 until gw) {
                    hist.fill(0)
                    var n = 0
                    for (y in (by * block) until minOf(height, (by + 1) * block)) {
                        for (x in (bx * block) until minOf(width, (bx + 1) * block)) {
                            hist[lum[y * width + x].toInt() and 0xFF]++; n++
                        }
                    }
                    // The 90th percentile tracks the paper, so ink covering less than 10% of a
                    // block does not pull the node down. n is always at least 1 because of the
                    // ceiling division above.
                    grid[by * gw + bx] = ScanFilters.percentile(hist, n, 0.9).toFloat()
                }
                // lift each block to its 3×3 neighbourhood's brightest, then take the 3×3 mean
                val lifted = FloatArray(grid.size) { neighbourhood(grid, gw, gh, it) { a, b -> maxOf(a, b) } }
                val smooth = FloatArray(grid.size) { neighbourhoodMean(lifted, gw, gh, it) }
                // floor the model at half the smoothed top decile, and never below 48
                val sorted = smooth.sortedArray()
                // The index 0.9 × size is clamped to the last node; a 24×18 grid reads index 388.
                // The 48 floor keeps 255 / background at or below about 5.3, so dark regions are
                // not amplified without limit.
                val cap = maxOf(48f, sorted[minOf(sorted.size - 1, (sorted.size * 0.9).toInt())] * 0.5f)
                val out = FloatArray(grid.size) { maxOf(cap, smooth[it]) }
                return Background(out, gw, gh, block)
            }

            /** Folds [op] over the 3×3 block neighbourhood of [i] (clamped at edges), starting from `g[i]`. */
            private inline fun neighbourhood(g: FloatArray, gw: Int, gh: Int, i: Int, op: (Float, Float) -> Float): Float {
                val x = i % gw; val y = i / gw
                var acc = g[i]
                for (ny in maxOf(0, y - 1)..minOf(gh - 1, y + 1)) {
                    for (nx in maxOf(0, x - 1)..minOf(gw - 1, x + 1)) {
                        acc = op(acc, g[ny * gw + nx])
                    }
                }
                return acc
            }

            /** Mean over the 3×3 block neighbourhood of [i] (clamped at edges). */
            private fun neighbourhoodMean(g: FloatArray, gw: Int, gh: Int, i: Int): Float {
                val x = i % gw; val y = i / gw
                var sum = 0f
                var count = 0
                for (ny in maxOf(0, y - 1)..minOf(gh - 1, y + 1)) {
                    for (nx in maxOf(0, x - 1)..minOf(gw - 1, x + 1)) {
                        sum += g[ny * gw + nx]
                        count++
                    }
                }
                return sum / count
            }
        }
    }

    fun luma(c: Int): Int = (77 * ((c shr 16) and 0xFF) + 150 * ((c shr 8) and 0xFF) + 29 * (c and 0xFF)) shr 8

    private fun checkSize(argb: IntArray, width: Int, height: Int) {
        require(width > 0 && height > 0 && argb.size >= width * height) {
            "pixel array does not match ${width}x$height"
        }
    }

    /**
     * Channels must already be in 0..255, or their bits spill into the neighbouring channel; every
     * caller clamps first.
     */
    private fun pack(r: Int, g: Int, b: Int): Int = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
}
