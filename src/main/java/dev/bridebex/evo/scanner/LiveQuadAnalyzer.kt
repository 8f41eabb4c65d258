/*
 * Turns CameraX frames into a smoothed document outline. Each frame is gated by isActive and a
 * time throttle, converted to an upright bitmap, and passed to the detector. Confident corners are
 * smoothed, flattened and handed to onResult. The smoother keeps history across frames and is
 * reset whenever a frame gives no confident quad or throws. Every frame, including skipped ones,
 * is closed in the outer finally so that CameraX can deliver the next one.
 */
package dev.bridebex.evo.scanner

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * CameraX [ImageAnalysis.Analyzer] that powers the shutterless scanner's candidate outline.
 *
 * It runs the host-supplied edge detector on live frames at a capped rate, smooths the detected
 * corners over time, and reports the result from the analysis thread.
 *
 *  - [detector] is resolved fresh each frame; when it returns null the frame is skipped.
 *  - [isActive] gates analysis; frames are skipped while it returns false.
 *  - [onResult] receives the flattened quad — or `null` when no confident quad is found this
 *    frame — plus the detector confidence and the analyzed frame's dimensions, so the caller can
 *    map the quad into view coordinates.
 */
internal class LiveQuadAnalyzer(
    private val detector: () -> DocQuadDetector?,
    private val isActive: () -> Boolean,
    private val onResult: (quad: DoubleArray?, confidence: Double, frameWidth: Int, frameHeight: Int) -> Unit,
) : ImageAnalysis.Analyzer {

    private val smoother = OneEuroCornerSmoother.withDefaults()

    /** Uptime of the last detection run, used to rate-limit detections. */
    private var lastRunMs = 0L

    override fun analyze(image: ImageProxy) {
        try {
            val now = SystemClock.uptimeMillis()
            // Example: if the last run was at 1000ms, a frame at 1100ms is skipped and one at
            // 1150ms runs. Skipped frames never call onResult.
            if (!isActive() || now - lastRunMs < MIN_INTERVAL_MS) return
            val det = detector() ?: return
            // The timestamp is stored only once a detector exists, so a missing detector does not
            // delay the next attempt.
            lastRunMs = now

            // Copy the frame to a bitmap and rotate it upright when needed.
            var frame = image.toBitmap()
            val rotation = image.imageInfo.rotationDegrees
            if (rotation != 0) {
                val m = Matrix().apply { postRotate(rotation.toFloat()) }
                val rotated = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, m, true)
                // createBitmap may return the source bitmap itself, so the original is recycled
                // only when a new bitmap was created.
                if (rotated !== frame) frame.recycle()
                frame = rotated
            }
            try {
                val result = det.detect(frame)
                val confident = result?.takeIf { it.isConfident }
                if (confident != null) {
                    val corners = smoother.apply(confident.corners, now, frame.width, frame.height)
                    onResult(ScanGeometry.flat(corners), confident.confidence, frame.width, frame.height)
                } else {
                    // No confident quad this frame — drop the smoothing history.
                    smoother.reset()
                    // A result below the confidence bar still reports its own confidence, while a
                    // null result reports 0.0.
                    onResult(null, result?.confidence ?: 0.0, frame.width, frame.height)
                }
            } finally {
                frame.recycle()
            }
        } catch (e: Exception) {
            // Analysis errors are swallowed; the smoothing history is reset.
            smoother.reset()
        } finally {
            image.close()
        }
    }

    companion object {
        /** Minimum gap between detection runs (at most ~6–7 per second). */
        const val MIN_INTERVAL_MS = 150L
    }
}
