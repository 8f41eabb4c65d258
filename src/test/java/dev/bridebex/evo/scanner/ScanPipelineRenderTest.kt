package dev.bridebex.evo.scanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanPipelineRenderTest {

    @get:Rule val tmp = TemporaryFolder()

    /** Page corners in the upright 800×600 photo, TL, TR, BR, BL. */
    private val quad = floatArrayOf(150f, 100f, 650f, 80f, 700f, 520f, 120f, 540f)

    /**
     * A photo of a tilted page on a dark desk, stored turned a quarter to the left with EXIF
     * "rotate 90", as a phone camera does. On the page: a thin black bar at v 0.24–0.27 and a red
     * block at u 0.1–0.4, v 0.6–0.9 (page fractions); the rest is off-white paper.
     */
    private fun source(store: ScanSessionStore): String {
        val upright = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(upright)
        canvas.drawColor(Color.rgb(50, 50, 55))
        canvas.concat(Matrix().apply { setPolyToPoly(floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f), 0, quad, 0, 4) })
        val paint = Paint()
        paint.color = Color.rgb(235, 235, 228); canvas.drawRect(0f, 0f, 1f, 1f, paint)
        paint.color = Color.rgb(20, 20, 20); canvas.drawRect(0.1f, 0.24f, 0.9f, 0.27f, paint)
        paint.color = Color.rgb(220, 30, 30); canvas.drawRect(0.1f, 0.6f, 0.4f, 0.9f, paint)
        val stored = Bitmap.createBitmap(upright, 0, 0, 800, 600, Matrix().apply { postRotate(-90f) }, true)
        val file = store.newSourceFile()
        file.outputStream().use { stored.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        return file.name
    }

    private fun page(name: String, filter: ScanFilter, rotation: Int = 0) =
        ScanPage.create(name, ScanGeometry.normalizeQuad(quad.map { it.toDouble() }.toDoubleArray(), 800, 600), true)
            .edited(filter = filter, rotation = rotation)

    /** Number of colour components in the JPEG's frame header. */
    private fun components(file: File): Int {
        val b = file.readBytes()
        val sof = (0 until b.size - 9).first { b[it] == 0xFF.toByte() && (b[it + 1].toInt() and 0xFF) in 0xC0..0xC2 }
        return b[sof + 9].toInt()
    }

    private fun luma(c: Int) = ScanFilters.luma(c)

    @Test
    fun sourceRendersToAWarpedFilteredPageForEachFilter() {
        val store = ScanSessionStore(tmp.newFolder("session"))
        val name = source(store)
        val info = PageRenderer.readSourceInfo(store.file(name))!!
        assertEquals(PageRenderer.SourceInfo(600, 800, 90), info)
        val expected = ScanGeometry.outputSize(quad.map { it.toDouble() }.toDoubleArray(), PageRenderer.MAX_LONG_SIDE)

        for (filter in ScanFilter.entries) {
            val page = page(name, filter)
            val rendered = PageRenderer.render(store, page)
            val file = store.file(rendered.fileName)
            assertEquals(store.renderedFileName(page), rendered.fileName)
            assertEquals(listOf(expected[0], expected[1], filter.isGray, file.length()),
                listOf(rendered.width, rendered.height, rendered.gray, rendered.bytes))
            assertEquals(filter.name, if (filter.isGray) 1 else 3, components(file))

            val bmp = file.inputStream().use { BitmapFactory.decodeStream(it) }
            assertEquals(expected[0], bmp.width)
            fun at(u: Double, v: Double) = bmp.getPixel((u * bmp.width).toInt(), (v * bmp.height).toInt())
            // The desk is cut away: every corner of the output is paper; the bar is ink.
            for ((u, v) in listOf(0.03 to 0.03, 0.97 to 0.03, 0.97 to 0.97, 0.6 to 0.97, 0.7 to 0.5)) {
                assertTrue("$filter paper at $u,$v", luma(at(u, v)) > 180)
            }
            assertTrue("$filter bar", luma(at(0.5, 0.255)) < 70)
            val red = at(0.25, 0.75)
            when (filter) {
                ScanFilter.ORIGINAL, ScanFilter.ENHANCE -> assertTrue(Color.red(red) - Color.green(red) > 120)
                ScanFilter.GREY -> assertTrue(luma(red) in 60..110 && Color.red(red) == Color.green(red))
                // Bradley-Roth: a block wider than the window is white inside, ink at its edge.
                ScanFilter.BLACK_WHITE -> {
                    assertTrue(luma(red) > 225 && luma(at(0.101, 0.75)) < 30 && luma(at(0.7, 0.5)) > 225)
                }
            }
            if (filter == ScanFilter.ENHANCE) assertTrue(luma(at(0.7, 0.5)) > 245) // paper turned white
        }

        // A quarter turn of the page swaps the sides and takes the bar to the right-hand side.
        val turned = PageRenderer.render(store, page(name, ScanFilter.ORIGINAL, rotation = 90))
        assertEquals(listOf(expected[1], expected[0]), listOf(turned.width, turned.height))
        val bmp = store.file(turned.fileName).inputStream().use { BitmapFactory.decodeStream(it) }
        assertTrue(luma(bmp.getPixel((0.745 * bmp.width).toInt(), bmp.height / 2)) < 70)
    }

    @Test
    fun twoRenderedPagesWriteATwoPagePdf() {
        val store = ScanSessionStore(tmp.newFolder("session"))
        val name = source(store)
        val rendered = listOf(ScanFilter.GREY, ScanFilter.ENHANCE).map { PageRenderer.render(store, page(name, it)) }
        val pdf = tmp.newFile("scan.pdf")
        val size = pdf.outputStream().use { out ->
            ScanPdfWriter.write(out, rendered.map { PdfJpegPage(store.file(it.fileName), it.width, it.height, it.gray) })
        }
        assertEquals(pdf.length(), size)
        Loader.loadPDF(pdf).use { doc ->
            assertEquals(2, doc.numberOfPages)
            doc.pages.forEachIndexed { i, p ->
                val r = rendered[i]
                assertEquals(r.width * 72f / ScanPdfWriter.DPI, p.mediaBox.width, 0.01f)
                val image = p.resources.xObjectNames.map { p.resources.getXObject(it) }.single() as PDImageXObject
                assertEquals(listOf(r.width, r.height, if (r.gray) 1 else 3),
                    listOf(image.width, image.height, image.colorSpace.numberOfComponents))
                // The embedded JPEG decodes: the paper beside the bar is light, the bar dark.
                val img = image.image
                val gray = { x: Int, y: Int -> img.getRGB(x, y) and 0xFF }
                assertTrue(gray(img.width / 2, (img.height * 0.255).toInt()) < 70)
                assertTrue(gray(img.width / 2, img.height / 2) > 180)
            }
        }
    }
}
