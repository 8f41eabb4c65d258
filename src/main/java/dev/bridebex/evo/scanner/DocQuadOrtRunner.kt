package dev.bridebex.evo.scanner

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.io.IOException
import java.nio.FloatBuffer
import kotlin.math.sqrt

/**
 * Runs the DocQuadNet model with ONNX Runtime: a float32 NCHW [1, 3, S, S] image in, the
 * model's first output (the four corner heatmaps) out, flattened. One session serves every
 * call; ONNX Runtime allows concurrent runs on it.
 */
class DocQuadOrtRunner(model: ByteArray) : AutoCloseable {

    private val env = OrtEnvironment.getEnvironment()
    private val session: OrtSession = OrtSession.SessionOptions().use { env.createSession(model, it) }
    private val inputName = session.inputNames.first()

    fun run(input: FloatArray): FloatArray {
        val side = sqrt(input.size / 3.0).toLong()
        OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, 3, side, side)).use { tensor ->
            session.run(mapOf(inputName to tensor)).use { result ->
                val buffer = (result.get(0) as OnnxTensor).floatBuffer
                return FloatArray(buffer.remaining()).also { buffer.get(it) }
            }
        }
    }

    override fun close() = session.close()

    companion object {
        /**
         * Loads the bundled model ([DocQuadDetector.MODEL_ASSET_PATH]); null when the app was
         * built without it, and the scanner then runs without edge detection.
         */
        @JvmStatic
        fun load(context: Context): DocQuadOrtRunner? {
            val model = try {
                context.assets.open(DocQuadDetector.MODEL_ASSET_PATH).use { it.readBytes() }
            } catch (e: IOException) {
                return null
            }
            return DocQuadOrtRunner(model)
        }
    }
}
