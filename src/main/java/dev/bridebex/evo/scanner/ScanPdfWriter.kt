package dev.bridebex.evo.scanner

import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Locale

/**
 * Streaming PDF 1.4 writer that wraps the pipeline's rendered JPEGs as DCT
 * images — the bytes are copied verbatim, never re-encoded.
 *
 * Layout (String.format of numbers always uses Locale.US to keep the file
 * ASCII-clean and decimal-dot-correct):
 *  - Catalog (1) → Pages node (2) → per page: Page (3i+3), content stream
 *    (3i+4) drawing the image scaled to the page, Image XObject (3i+5) whose
 *    stream is copied byte-for-byte into the sink.
 *  - Pages are [DPI] DPI at 72 points/inch: 1 px = 0.36 pt.
 *
 * Contract to callers: [write] throws on sink failure; it does NOT delete a
 * partial file. The xref and trailer are written only after every object.
 */
object ScanPdfWriter {

    /** Output resolution. */
    const val DPI = 200

    fun write(out: OutputStream, pages: List<PdfJpegPage>): Long {
        require(pages.isNotEmpty()) { "a PDF needs at least one page" }

        val counted = CountingOutputStream(out)
        // Catalog and Pages take objects 1 and 2, then each page takes three. For example, two
        // pages give objects 1 through 8.
        val lastObject = 2 + pages.size * 3
        // Index 0 stays unused here, because object 0 is the free-list head written as the first
        // xref row.
        val xrefEntries = LongArray(lastObject + 1)

        fun beginObject(number: Int) {
            // The offset is taken before the "N 0 obj" header, since an xref entry must point at
            // the header's first byte.
            xrefEntries[number] = counted.count
            counted.writeAscii("$number 0 obj\n")
        }

        counted.writeAscii("%PDF-1.4\n")
        // A comment line holding bytes above 127 marks the file as binary to transfer tools.
        counted.write(byteArrayOf('%'.code.toByte(), 0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), '\n'.code.toByte()))

        beginObject(1)
        counted.writeAscii("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n")

        beginObject(2)
        // Kids refer to page objects 3, 6, 9 and so on before they are written. PDF resolves these
        // through the xref.
        val kids = pages.indices.joinToString(" ") { "${pageObject(it)} 0 R" }
        counted.writeAscii("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>\nendobj\n")

        pages.forEachIndexed { index, page ->
            require(page.widthPx > 0 && page.heightPx > 0 && page.length > 0) {
                "page ${index + 1} is empty"
            }
            val widthPt = points(page.widthPx)
            val heightPt = points(page.heightPx)
            val pageObject = pageObject(index)
            val contentObject = pageObject + 1
            val imageObject = pageObject + 2

            beginObject(pageObject)
            counted.writeAscii(
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $widthPt $heightPt] " +
                    "/Resources << /XObject << /Im0 $imageObject 0 R >> >> " +
                    "/Contents $contentObject 0 R >>\nendobj\n",
            )

            val content = buildString {
                append("q\n")
                // This scales the unit image square to the whole MediaBox. For example, 1000 px
                // becomes 360.00 pt.
                append("$widthPt 0 0 $heightPt 0 0 cm\n")
                append("/Im0 Do\n")
                append("Q\n")
            }.toByteArray(Charsets.US_ASCII)
            beginObject(contentObject)
            // The length counts only the content bytes. The newline before endstream is outside
            // it.
            counted.writeAscii("<< /Length ${content.size} >>\nstream\n")
            counted.write(content)
            counted.writeAscii("\nendstream\nendobj\n")

            beginObject(imageObject)
            val colorSpace = if (page.gray) "/DeviceGray" else "/DeviceRGB"
            counted.writeAscii(
                "<< /Type /XObject /Subtype /Image /Width ${page.widthPx} /Height ${page.heightPx} " +
                    "/ColorSpace $colorSpace /BitsPerComponent 8 /Filter /DCTDecode " +
                    "/Length ${page.length} >>\nstream\n",
            )
            // /Length was already written from page.length, so the copied byte count must match
            // it. A mismatch throws before any xref or trailer exists.
            val before = counted.count
            page.writeJpeg(counted)
            val written = counted.count - before
            if (written != page.length) {
                throw IOException("page ${index + 1}: expected ${page.length} bytes, wrote $written")
            }
            counted.writeAscii("\nendstream\nendobj\n")
        }

        val xrefOffset = counted.count
        buildString {
            append("xref\n")
            append("0 ${lastObject + 1}\n")
            // Object 0 is the free head with generation 65535. Every row is 20 bytes, including
            // the space before the newline.
            append("0000000000 65535 f \n")
            for (number in 1..lastObject) {
                append(String.format(Locale.US, "%010d 00000 n \n", xrefEntries[number]))
            }
            append("trailer\n")
            append("<< /Size ${lastObject + 1} /Root 1 0 R >>\n")
            append("startxref\n")
            append("$xrefOffset\n")
            append("%%EOF\n")
        }.let { counted.writeAscii(it) }

        // This flushes without closing, so the caller still owns and closes out.
        counted.flush()
        return counted.count
    }

    /** Pixels → typographic points at [DPI]. */
    fun points(px: Int): String =
        String.format(Locale.US, "%.2f", px * 72.0 / DPI)

    /** Objects 3i+3 (Page), 3i+4 (content), 3i+5 (image). */
    private fun pageObject(index: Int): Int = 3 + index * 3

    private fun OutputStream.writeAscii(text: String) {
        write(text.toByteArray(Charsets.US_ASCII))
    }

    /** Tracks the file offset so xref entries need no seekable sink. */
    private class CountingOutputStream(out: OutputStream) : FilterOutputStream(out) {
        var count: Long = 0
            private set

        override fun write(b: Int) {
            out.write(b)
            count++
        }

        /**
         * Forwarding the whole block avoids FilterOutputStream's byte-by-byte default. A write
         * that throws is not counted.
         */
        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            count += len
        }
    }
}
