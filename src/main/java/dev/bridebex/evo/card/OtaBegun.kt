package dev.bridebex.evo.card

/**
 * OTA_BEGIN response payload: u16 otaId, u32 resumeFrom (image bytes the card already holds for
 * this firmware), u16 windowBytes (bytes the phone may send ahead of the card's progress).
 */
class OtaBegun(p: ByteArray) {
    val otaId: Int
    val resumeFrom: Long
    val windowBytes: Int

    init {
        val r = CardReader(p)
        otaId = r.u16()
        resumeFrom = r.u32()
        windowBytes = r.u16()
    }
}
