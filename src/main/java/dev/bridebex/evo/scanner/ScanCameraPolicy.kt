package dev.bridebex.evo.scanner

/**
 * Camera-lifecycle policy for the scan screen.
 *
 * The camera runs on the camera screen, and on the crop screen unless
 * a page is being re-cropped. It never runs while saving or finishing.
 */
object ScanCameraPolicy {
    /**
     * Saving or finishing wins over every screen; CROP without recrop still stops while saving.
     */
    fun shouldRun(
        screen: ScanScreen,
        recrop: Boolean,
        saving: Boolean,
        finishing: Boolean,
    ): Boolean = !saving && !finishing && when (screen) {
        ScanScreen.CAMERA -> true
        ScanScreen.CROP -> !recrop
        else -> false
    }
}
