package dev.bridebex.evo.card

/**
 * HELLO response payload (55 bytes): u8 chosenMajor, u8 chosenMinor, u32 caps, u8 flags (bit 0:
 * bound), 8-byte cardId, 16-byte bindingId (zeros when unbound), 16-byte cardNonce, u32 seqEpoch,
 * u32 fwVer.
 */
class HelloResponse(p: ByteArray) {
    val chosenMajor: Int
    val chosenMinor: Int
    val caps: Long
    val bound: Boolean
    val cardId: ByteArray
    val bindingId: ByteArray
    val cardNonce: ByteArray
    val seqEpoch: Long
    val fwVer: Long

    init {
        val r = CardReader(p)
        chosenMajor = r.u8()
        chosenMinor = r.u8()
        caps = r.u32()
        bound = r.u8() and 1 != 0
        cardId = r.bytes(8)
        bindingId = r.bytes(16)
        cardNonce = r.bytes(16)
        seqEpoch = r.u32()
        fwVer = r.u32()
    }
}
