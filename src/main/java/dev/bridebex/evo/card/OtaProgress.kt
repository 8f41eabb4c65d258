package dev.bridebex.evo.card

/**
 * OTA progress event payload (opcode 73): u16 otaId, u32 received (contiguous bytes the card
 * holds), u8 flags ([Ota.PROGRESS_RESEND]: send again from received; [Ota.PROGRESS_COMPLETE]).
 */
class OtaProgress(p: ByteArray) {
    val otaId: Int
    val received: Long
    val resend: Boolean
    val complete: Boolean

    init {
        val r = CardReader(p)
        otaId = r.u16()
        received = r.u32()
        val flags = r.u8()
        resend = flags and Ota.PROGRESS_RESEND != 0
        complete = flags and Ota.PROGRESS_COMPLETE != 0
    }
}
