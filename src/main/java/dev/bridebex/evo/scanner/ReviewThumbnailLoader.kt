package dev.bridebex.evo.scanner

import android.graphics.Bitmap

/** Forwards thumbnail loads of the review list to [DocumentScanActivity.loadThumbnail]. */
internal class ReviewThumbnailLoader(
    private val activity: DocumentScanActivity
) : ((ScanPage, (Bitmap?) -> Unit) -> Unit) {
    /**
     * Passes the callback through unchanged; loadThumbnail decides when it runs.
     */
    override fun invoke(page: ScanPage, onLoaded: (Bitmap?) -> Unit) =
        activity.loadThumbnail(page, onLoaded)
}
