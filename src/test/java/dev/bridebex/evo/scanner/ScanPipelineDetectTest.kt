package dev.bridebex.evo.scanner

import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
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

    private fun ByteArrayOutputStream.varint(value: Long) {
        var v = value
        while (v >= 0x80) { write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
        write(v.toInt())
    }
    private fun ByteArrayOutputStream.field(n: Int, v: Long) { varint((n shl 3).toLong()); varint(v) }
    private fun ByteArrayOutputStream.field(n: Int, b: ByteArray) { varint((n shl 3 or 2).toLong()); varint(b.size.toLong()); write(b) }
    private fun ByteArrayOutputStream.field(n: Int, s: String) = field(n, s.toByteArray())
    private fun msg(build: ByteArrayOutputStream.() -> Unit) = ByteArrayOutputStream().apply(build).toByteArray()

    private fun valueInfo(name: String, dims: LongArray) = msg {
        field(1, name)
        field(2, msg { field(1, msg { field(1, 1L); field(2, msg { dims.forEach { d -> field(1, msg { field(1, d) }) } }) }) })
    }

    /**
     * An ONNX model (protobuf written out by hand) with DocQuadNet's input and output that
     * answers every image with the given [1, 4, 64, 64] heatmaps.
     */
    private fun constantModel(heatmaps: FloatArray): ByteArray {
        val raw = ByteBuffer.allocate(heatmaps.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        heatmaps.forEach { raw.putFloat(it) }
        val shape = longArrayOf(1, 4, 64, 64)
        val graph = msg {
            field(1, msg { field(1, "hm"); field(2, "heatmaps"); field(4, "Identity") })
            field(2, "docquad")
            field(5, msg { shape.forEach { field(1, it) }; field(2, 1L); field(8, "hm"); field(9, raw.array()) })
            field(11, valueInfo("image", longArrayOf(1, 3, 256, 256)))
            field(12, valueInfo("heatmaps", shape))
        }
        return msg { field(1, 8L); field(7, graph); field(8, msg { field(2, 17L) }) }
    }

    @Test
    fun capturedPhotoGivesTheModelsQuadUpright() {
        // No model is bundled here: the scanner runs without detection.
        assertNull(DocQuadOrtRunner.load(RuntimeEnvironment.getApplication()))

        // A 600×800 frame stored as the camera does, EXIF "rotate 90": upright it is 800×600.
        val file = tmp.newFile("capture.jpg")
        val frame = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val source = PageRenderer.readSourceInfo(file)!!

        // The page upright, and where its corners lie in the stored frame (TL there is upright BL).
        val upright = doubleArrayOf(150.0, 100.0, 650.0, 80.0, 700.0, 520.0, 120.0, 540.0)
        val stored = (0 until 4).map { ScanGeometry.unrotatePoint(upright[it * 2], upright[it * 2 + 1], 600.0, 800.0, 90) }
        val lb = DocQuadLetterbox.create(600, 800, 256, 256)
        fun heatmaps(peak: Float) = FloatArray(4 * 64 * 64).also { out ->
            stored.forEachIndexed { c, p ->
                val hx = (lb.offsetX + p[0] * lb.scale) / 4 - 0.5
                val hy = (lb.offsetY + p[1] * lb.scale) / 4 - 0.5
                for (y in 0 until 64) for (x in 0 until 64) {
                    out[c * 4096 + y * 64 + x] = maxOf(0.0, peak * (1 - ((x - hx) * (x - hx) + (y - hy) * (y - hy)) / 40)).toFloat()
                }
            }
        }

        DocQuadOrtRunner(constantModel(heatmaps(0.9f))).use { runner ->
            val quad = PageRenderer.detect(file, source, DocQuadDetector(runner))
            assertArrayEquals(ScanGeometry.normalizeQuad(upright, 800, 600), quad, 1e-4f)
        }
        // Peaks below DocQuadDetector.CONFIDENT give no quad.
        DocQuadOrtRunner(constantModel(heatmaps(0.05f))).use { runner ->
            assertNull(PageRenderer.detect(file, source, DocQuadDetector(runner)))
        }
    }
}
