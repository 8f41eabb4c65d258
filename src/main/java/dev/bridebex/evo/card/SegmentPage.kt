package dev.bridebex.evo.card

/**
 * LIST_SEGMENTS response payload: u8 more (1 when segments follow this page), u8 count, then
 * count entries of [SegmentEntry.SIZE] bytes, in segNo order, all after the requested segNo.
 */
class SegmentPage(p: ByteArray) {
    val more: Boolean
    val entries: List<SegmentEntry>

    init {
        val r = CardReader(p)
        more = r.u8() != 0
        val count = r.u8()
        entries = List(count) { SegmentEntry.read(r) }
    }
}
