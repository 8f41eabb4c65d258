package dev.bridebex.evo.scanner

import java.util.UUID

/**
 * One scanned page: the source JPEG, the edit parameters, and, once rendering
 * has run, the rendered output ([RenderedPage]). [detected] records whether the
 * outline came from edge detection or from the full-frame fallback.
 *
 * [revision] bumps on every geometry/filter edit; a render is current only
 * while its revision matches.
 *
 * Equality looks only at [id], [revision] and [rendered].
 */
data class ScanPage(
    val id: String,
    val sourceName: String,
    val corners: FloatArray,
    val rotation: Int,
    val filter: ScanFilter,
    val revision: Int,
    val detected: Boolean,
    val rendered: RenderedPage?,
) {
    /** True while the render was made from this revision. */
    val isRenderCurrent: Boolean
        get() = rendered != null && rendered.revision == revision

    /** Copy with a geometry/filter change — never shares the corner array. */
    fun edited(
        corners: FloatArray = this.corners,
        rotation: Int = this.rotation,
        filter: ScanFilter = this.filter,
    ): ScanPage = copy(
        corners = corners.copyOf(),
        rotation = ScanGeometry.normalize(rotation),
        filter = filter,
        revision = revision + 1,
    )

    /**
     * A data class would compare corners by array reference, so equality skips them, along with
     * rotation, filter, source and detected. An edit only changes equality through the revision
     * bump in edited.
     */
    override fun equals(other: Any?): Boolean =
        other is ScanPage &&
            id == other.id &&
            revision == other.revision &&
            rendered == other.rendered

    /**
     * This matches equals by hashing only id and revision. Leaving out rendered keeps equal pages
     * on equal hashes.
     */
    override fun hashCode(): Int =
        (id.hashCode() * 31) + revision

    companion object {
        /**
         * Corners are copied so later writes to the caller's array don't reach the page. A new
         * page starts at revision 0 with ENHANCE and no render.
         */
        fun create(
            sourceName: String,
            corners: FloatArray,
            detected: Boolean,
        ): ScanPage = ScanPage(
            id = UUID.randomUUID().toString(),
            sourceName = sourceName,
            corners = corners.copyOf(),
            rotation = 0,
            filter = ScanFilter.ENHANCE,
            revision = 0,
            detected = detected,
            rendered = null,
        )
    }
}
