package dev.bridebex.evo.card

/**
 * The phone's durable side of the card protocol, as [CardEngine] uses it: bindings, the
 * resumable receive file of each segment (by segment key), and the ledger of promoted segments.
 */
interface CardStore {
    /** The binding of this card for the active owner, with its secret; null when there is none. */
    fun binding(cardId: ByteArray): CardBinding?

    fun saveBinding(binding: CardBinding)

    fun forgetBinding(cardId: ByteArray)

    fun recordTimeSync(cardId: ByteArray, sync: TimeSyncResponse, phoneMs: Long)

    /** Bytes of the segment that are safely on disk; a transfer resumes there. */
    fun durableThrough(key: String): Long

    fun write(key: String, offset: Long, bytes: ByteArray)

    /** Makes everything written so far durable, through [durableThrough]. */
    fun flush(key: String, durableThrough: Long)

    /** SHA-256 and length of the received bytes. */
    fun digest(key: String): Pair<ByteArray, Long>

    fun discard(key: String)

    fun setAside(key: String)

    /** Turns a verified segment into a recording and records it as not yet committed. */
    fun promote(segment: SegmentImport)

    /** SHA-256 and length of a promoted segment, or null when it was never promoted. */
    fun verified(key: String): Pair<ByteArray, Long>?

    /** The card confirmed the commit of this segment. */
    fun committed(key: String)

    /** Promoted segments of this card and epoch still waiting for the card's commit: key to segNo. */
    fun unconfirmed(cardId: ByteArray, seqEpoch: Long): List<Pair<String, Long>>
}
