package dev.bridebex.evo.card

/**
 * One frame from the card's event characteristic: u8 opcode, u8 request id, u8 flags, u8 status,
 * u16 payload length, payload (see [CardFrames.evt]).
 */
class EvtFrame(val opcode: Int, val reqId: Int, val flags: Int, val payload: ByteArray, val status: Int) {
    /** Events the card raises on its own carry request id 0, which requests never use. */
    val isUnsolicited: Boolean get() = reqId == 0

    /** The reply to a request is the request's opcode with bit 7 set, under the same request id. */
    fun isResponse(opcode: Int, reqId: Int): Boolean =
        this.opcode == (opcode or 0x80) && this.reqId == reqId
}
