package dev.bridebex.evo.scanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlin.math.ceil

/**
 * The scanner's image work on files: what a source JPEG is, where its page lies, and the
 * rendered page (perspective-warped, rotated, filtered, JPEG) that goes into the PDF.
 *
 * Frames: a source is decoded in its stored ("unrotated") orientation; [SourceInfo.rotation]
 * turns it upright. [ScanPage.corners] are normalised in the upright frame, and
 * [ScanPage.rotation] turns the warped page further, clockwise.
 */
object PageRenderer {

    /** Long side of a rendered page, in pixels (200 DPI on an A4 page's long side is 2339). */
    const val MAX_LONG_SIDE = 2048

    /** Long side that a source is decoded at for edge detection. */
    private const val DETECT_LONG_SIDE = 1024

    private const val JPEG_QUALITY = 88

    /** A source's stored pixel size and the clockwise rotation (EXIF) that makes it upright. */
    data class SourceInfo(val width: Int, val height: Int, val rotation: Int)

    /** Null when the file is not a decodable image. */
    fun readSourceInfo(file: File): SourceInfo? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decodeFile(file, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val orientation = try {
            ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        // Mirrored orientations keep their rotation part; the mirror itself is not undone.
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
            else -> 0
        }
        return SourceInfo(bounds.outWidth, bounds.outHeight, rotation)
    }

    /**
     * The page outline that [detector] finds with confidence in [file], normalised TL, TR, BR,
     * BL in the upright frame; null without a detector, or when nothing usable is found.
     */
    fun detect(file: File, source: SourceInfo, detector: DocQuadDetector?): FloatArray? {
        if (detector == null) return null
        val bitmap = decode(file, source, DETECT_LONG_SIDE) ?: return null
        try {
            val found = detector.detect(bitmap)?.takeIf { it.isConfident } ?: return null
            val sx = source.width.toDouble() / bitmap.width
            val sy = source.height.toDouble() / bitmap.height
            val upright = DoubleArray(8)
            for (i in 0 until 4) {
                val p = ScanGeometry.rotatePoint(
                    found.corners[i][0] * sx, found.corners[i][1] * sy,
                    source.width.toDouble(), source.height.toDouble(), source.rotation,
                )
                upright[i * 2] = p[0]
                upright[i * 2 + 1] = p[1]
            }
            // Turning the frame moves which corner is top-left.
            val quad = ScanGeometry.ordered(upright)
            if (!ScanGeometry.isUsable(quad)) return null
            val size = ScanGeometry.rotatedSize(source.width, source.height, source.rotation)
            return ScanGeometry.normalizeQuad(quad, size[0], size[1])
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Renders [page] from its source in [store]: the quad is warped to
     * [ScanGeometry.outputSize], turned by the page's rotation, filtered by its [ScanFilter],
     * and written as [ScanSessionStore.renderedFileName]. Throws when the source is unreadable.
     */
    fun render(store: ScanSessionStore, page: ScanPage): RenderedPage {
        val sourceFile = store.file(page.sourceName)
        val source = readSourceInfo(sourceFile) ?: throw IOException("unreadable source ${page.sourceName}")
        val upright = ScanGeometry.rotatedSize(source.width, source.height, source.rotation)
        // A quad that cannot be warped (crossed or collapsed corners) falls back to the whole frame.
        val quad = ScanGeometry.ordered(ScanGeometry.denormalize(page.corners, upright[0], upright[1]))
            .takeIf { ScanGeometry.isUsable(it) }
            ?: ScanGeometry.denormalize(ScanGeometry.fullQuad(), upright[0], upright[1])
        val size = ScanGeometry.outputSize(quad, MAX_LONG_SIDE)
        val w = size[0]
        val h = size[1]

        // Subsampled only as far as the quad keeps the output's resolution.
        val native = ScanGeometry.outputSize(quad, Int.MAX_VALUE)
        val needed = ceil(maxOf(source.width, source.height) * maxOf(w, h).toDouble() / maxOf(native[0], native[1])).toInt()
        val bitmap = decode(sourceFile, source, needed) ?: throw IOException("unreadable source ${page.sourceName}")
        val fx = bitmap.width.toDouble() / source.width
        val fy = bitmap.height.toDouble() / source.height
        val from = FloatArray(8)
        val to = FloatArray(8)
        val rect = doubleArrayOf(0.0, 0.0, w.toDouble(), 0.0, w.toDouble(), h.toDouble(), 0.0, h.toDouble())
        for (i in 0 until 4) {
            val s = ScanGeometry.unrotatePoint(
                quad[i * 2], quad[i * 2 + 1], source.width.toDouble(), source.height.toDouble(), source.rotation,
            )
            from[i * 2] = (s[0] * fx).toFloat()
            from[i * 2 + 1] = (s[1] * fy).toFloat()
            val d = ScanGeometry.rotatePoint(rect[i * 2], rect[i * 2 + 1], w.toDouble(), h.toDouble(), page.rotation)
            to[i * 2] = d[0].toFloat()
            to[i * 2 + 1] = d[1].toFloat()
        }
        val out = ScanGeometry.rotatedSize(w, h, page.rotation)
        val warped = Bitmap.createBitmap(out[0], out[1], Bitmap.Config.ARGB_8888)
        try {
            val matrix = Matrix()
            if (!matrix.setPolyToPoly(from, 0, to, 0, 4)) throw IOException("quad cannot be warped")
            val canvas = Canvas(warped)
            canvas.drawColor(0xFFFFFFFF.toInt())
            canvas.drawBitmap(bitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG))
        } finally {
            bitmap.recycle()
        }

        val ow = out[0]
        val oh = out[1]
        fun pixels() = IntArray(ow * oh).also { warped.getPixels(it, 0, ow, 0, 0, ow, oh) }
        val name = store.renderedFileName(page)
        val target = store.ensure().file(name)
        try {
            target.outputStream().use { stream ->
                when (page.filter) {
                    ScanFilter.ORIGINAL -> compress(warped, stream)
                    ScanFilter.ENHANCE -> {
                        warped.setPixels(ScanFilters.enhance(pixels(), ow, oh), 0, ow, 0, 0, ow, oh)
                        compress(warped, stream)
                    }
                    ScanFilter.GREY -> GrayJpeg.write(stream, ScanFilters.grey(pixels(), ow, oh), ow, oh, JPEG_QUALITY)
                    ScanFilter.BLACK_WHITE ->
                        GrayJpeg.write(stream, ScanFilters.blackWhite(pixels(), ow, oh), ow, oh, JPEG_QUALITY)
                }
            }
        } finally {
            warped.recycle()
        }
        return RenderedPage(name, page.revision, ow, oh, page.filter.isGray, target.length())
    }

    /**
     * Decodes [file] in its stored orientation, subsampled by a power of two as far as its
     * long side stays at least [longSide].
     */
    private fun decode(file: File, source: SourceInfo, longSide: Int): Bitmap? {
        var sample = 1
        while (maxOf(source.width, source.height) / (sample * 2) >= longSide) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return decodeFile(file, options)
    }

    private fun decodeFile(file: File, options: BitmapFactory.Options): Bitmap? =
        try {
            file.inputStream().use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: IOException) {
            null
        }

    private fun compress(bitmap: Bitmap, out: OutputStream) {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) throw IOException("JPEG encoding failed")
    }
}
