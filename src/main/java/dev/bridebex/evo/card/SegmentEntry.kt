package dev.bridebex.evo.card

/**
 * One LIST_SEGMENTS entry, 18 bytes: u32 segNo, u8 state (0 closed, 1 live, still recording),
 * u32 durationMs, then 9 bytes the phone does not read.
 */
class SegmentEntry(val segNo: Long, val state: Int, val durationMs: Long) {
    companion object {
        const val SIZE = 18

        fun read(r: CardReader): SegmentEntry {
            val entry = SegmentEntry(r.u32(), r.u8(), r.u32())
            r.bytes(SIZE - 9)
            return entry
        }
    }
}
