/*
 * Plain record of a rendered page image; the review adapter tags thumbnails with its fileName to
 * match late bitmaps.
 */
package dev.bridebex.evo.scanner

data class RenderedPage(
    val fileName: String,
    val revision: Int,
    val width: Int,
    val height: Int,
    val gray: Boolean,
    val bytes: Long,
)
