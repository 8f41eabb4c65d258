package dev.bridebex.evo.card

/**
 * GET_SEG_META response payload: options written as u8 id, u8 length, value (as
 * [CardFrames.setConfig] writes them). A field that is absent, or has another length, stays null;
 * unknown ids are skipped.
 *  1 totalBytes u32 · 2 sha256 (32) · 3 durationMs u32 · 4 codec (11: u8 id, u32 rate,
 *  u8 channels, u8 bits, u16 blockAlign, u16 samplesPerBlock) · 5 sessionId u32 · 6 part u16 ·
 *  7 startMonoMs u64 · 8 startBootId u32 · 9 startRtcUnixMs u64 · 10 clockQuality u8 (0: RTC unset)
 */
class SegmentMeta(p: ByteArray) {
    var totalBytes: Long? = null; private set
    var sha256: ByteArray? = null; private set
    var durationMs: Long? = null; private set
    var codec: CardCodec? = null; private set
    var sessionId: Long? = null; private set
    var part: Int? = null; private set
    var startMonoMs: Long? = null; private set
    var startBootId: Long? = null; private set
    var startRtcUnixMs: Long? = null; private set
    var clockQuality: Int? = null; private set

    init {
        val r = CardReader(p)
        while (r.remaining > 0) {
            val id = r.u8()
            val value = r.bytes(r.u8())
            val v = CardReader(value)
            when (id to value.size) {
                1 to 4 -> totalBytes = v.u32()
                2 to 32 -> sha256 = value
                3 to 4 -> durationMs = v.u32()
                4 to 11 -> codec = CardCodec(v.u8(), v.u32(), v.u8(), v.u8(), v.u16(), v.u16())
                5 to 4 -> sessionId = v.u32()
                6 to 2 -> part = v.u16()
                7 to 8 -> startMonoMs = v.u64()
                8 to 4 -> startBootId = v.u32()
                9 to 8 -> startRtcUnixMs = v.u64()
                10 to 1 -> clockQuality = v.u8()
            }
        }
    }
}
