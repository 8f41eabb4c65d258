package dev.bridebex.evo.card

/** Status event payload (opcode 67): u8 batteryPct, u8 flags (bit 0: charging), u16 pendingSegments. */
class CardStatusInfo(p: ByteArray) {
    val batteryPct: Int
    val charging: Boolean
    val pendingSegments: Int

    init {
        val r = CardReader(p)
        batteryPct = r.u8()
        charging = r.u8() and 1 != 0
        pendingSegments = r.u16()
    }
}
