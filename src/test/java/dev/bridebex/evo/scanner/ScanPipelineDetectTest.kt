package dev.bridebex.evo.scanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.media.ExifInterface
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanPipelineDetectTest {

    @get:Rule val tmp = TemporaryFolder()

    /** A 600×800 photo of a dark desk, stored as the camera does with EXIF "rotate 90", with a light sheet at [sheet]. */
    private fun photo(name: String, sheet: List<DoubleArray>): File {
        val frame = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        Canvas(frame).apply {
            drawColor(0xFF3A352F.toInt())
            if (sheet.isNotEmpty()) {
                val outline = Path().apply {
                    moveTo(sheet[0][0].toFloat(), sheet[0][1].toFloat())
                    sheet.drop(1).forEach { lineTo(it[0].toFloat(), it[1].toFloat()) }
                    close()
                }
                drawPath(outline, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF1EEE6.toInt() })
            }
        }
        val file = tmp.newFile(name)
        file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        return file
    }

    @Test
    fun photoOfASheetGivesItsCornersUpright() {
        // The stand-in model (stubs/model) is bundled for the tests, and loads as the scan screen loads it.
        val detector = DocQuadDetector(DocQuadOrtRunner.load(RuntimeEnvironment.getApplication())!!)

        // The sheet upright (800×600), skewed; where its corners lie in the stored frame (TL there is upright BL).
        val upright = doubleArrayOf(150.0, 100.0, 650.0, 80.0, 700.0, 520.0, 120.0, 540.0)
        val stored = (0 until 4).map { ScanGeometry.unrotatePoint(upright[it * 2], upright[it * 2 + 1], 600.0, 800.0, 90) }
        val file = photo("sheet.jpg", stored)
        val quad = PageRenderer.detect(file, PageRenderer.readSourceInfo(file)!!, detector)
        // Within 1 % of the sides: 8 px across, 6 px down.
        assertArrayEquals(ScanGeometry.normalizeQuad(upright, 800, 600), quad, 0.01f)

        // A photo with no light sheet in it gives no confident quad.
        val desk = photo("desk.jpg", emptyList())
        assertNull(PageRenderer.detect(desk, PageRenderer.readSourceInfo(desk)!!, detector))
    }
}
