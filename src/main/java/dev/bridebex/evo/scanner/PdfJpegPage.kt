package dev.bridebex.evo.scanner

import java.io.File
import java.io.OutputStream

/**
 * A rendered page's JPEG as [ScanPdfWriter] embeds it: pixel size, colour model and the
 * file's bytes, copied verbatim. [gray] pages hold a one-component JPEG.
 */
class PdfJpegPage(
    private val file: File,
    val widthPx: Int,
    val heightPx: Int,
    val gray: Boolean,
) {
    /** Byte length of the JPEG, read once so it matches what [writeJpeg] copies. */
    val length: Long = file.length()

    fun writeJpeg(out: OutputStream) {
        file.inputStream().use { it.copyTo(out) }
    }
}
