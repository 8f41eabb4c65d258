/*
 * Parses an ask-ended payload in fixed field order: a 16-bit id, an 8-bit reason, then three
 * 32-bit fields read as Long.
 */
package dev.bridebex.evo.card

/** 提问结束消息:提问 id、结束原因、总字节数、时长与 CRC32。 */
class AskEnded(p: ByteArray) {
    val askId: Int
    val reason: Int
    val totalBytes: Long
    val durationMs: Long
    val crc: Long

    init {
        val r = CardReader(p)
        askId = r.u16()
        reason = r.u8()
        totalBytes = r.u32()
        durationMs = r.u32()
        crc = r.u32()
    }
}
