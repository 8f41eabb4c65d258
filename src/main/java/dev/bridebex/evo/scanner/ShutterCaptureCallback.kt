package dev.bridebex.evo.scanner

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File

/**
 * Receives the file of a single shutter press. Edge detection runs on the callback's
 * thread; the result is handled on the main thread. An automatic capture with a detected
 * quad is added directly, anything else goes to the crop screen.
 */
internal class ShutterCaptureCallback(
    private val file: File,
    private val activity: DocumentScanActivity,
    private val auto: Boolean
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        val source = PageRenderer.readSourceInfo(file)
        // Detection runs only when the source info could be read; a null source ends as
        // cameraFailed below.
        val quad = source?.let { PageRenderer.detect(file, it, activity.detectorOrLoad()) }
        activity.main.post {
            // Cleared before the destroyed check, so the flag is reset on every outcome.
            activity.capturing = false
            if (activity.isDestroyed) return@post
            if (source == null) {
                file.delete()
                activity.messages.show(activity.labels["cameraFailed"])
                return@post
            }
            // Without a detected quad the page starts from the inset quad, and the last argument
            // records whether detection succeeded.
            val page = ScanPage.create(file.name, quad ?: ScanGeometry.insetQuad(), quad != null)
            if (auto && quad != null) {
                activity.addPage(page)
                activity.reviewAdapter?.submit(activity.pages)
            } else {
                // The page is stored as pending and persisted before the crop screen opens.
                activity.pending = page
                activity.persist()
                activity.showCrop(page, returnToReview = false)
            }
        }
    }

    override fun onError(exception: ImageCaptureException) {
        // The file is deleted on the callback thread; only UI state is touched on the main thread.
        file.delete()
        activity.main.post {
            activity.capturing = false
            if (!activity.isDestroyed) activity.messages.show(activity.labels["cameraFailed"])
        }
    }
}
