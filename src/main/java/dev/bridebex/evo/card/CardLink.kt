package dev.bridebex.evo.card

/** One open connection to a card, as [CardEngine] uses it; [CardGattLink] carries it over GATT. */
interface CardLink {
    /** Negotiated ATT MTU; frames are sized from it. */
    val mtu: Int

    /** Reads the info characteristic (see [CardInfo]). */
    fun readInfo(): ByteArray

    /** Writes one command frame and waits for the write to be confirmed. */
    fun writeCmd(frame: ByteArray)

    /** Writes one ack or firmware data frame without waiting. */
    fun writeAck(frame: ByteArray)

    /** Next notification, [CardIncoming.Timeout] after [timeoutMs], or [CardIncoming.Closed]. */
    fun next(timeoutMs: Int): CardIncoming
}
