package dev.bridebex.evo.card

/**
 * One frame from the data characteristic: u8 type 0x10, u8 flags (bit 0: last frame, bit 3:
 * question audio, see [Ask.DATA_FLAG_QUESTION]), u16 xferId (the ask id for question audio),
 * u32 offset, u32 CRC-32 of the payload, then the payload (up to [CardFrames.dataPayloadSize]).
 */
class DataFrame(val xferId: Int, val offset: Long, val final: Boolean, val payload: ByteArray) {
    companion object {
        const val TYPE = 0x10
        const val FLAG_FINAL = 0x01

        /** Null for a frame that is short, of another type, or whose CRC does not match. */
        fun parse(frame: ByteArray): DataFrame? {
            if (frame.size < 12 || frame[0].toInt() and 0xFF != TYPE) return null
            val r = CardReader(frame)
            r.u8()
            val flags = r.u8()
            val xferId = r.u16()
            val offset = r.u32()
            val crc = r.u32()
            val payload = r.bytes(r.remaining)
            if (CardCrc32.of(payload) != crc) return null
            return DataFrame(xferId, offset, flags and FLAG_FINAL != 0, payload)
        }
    }
}
