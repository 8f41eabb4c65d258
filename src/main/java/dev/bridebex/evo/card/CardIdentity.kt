package dev.bridebex.evo.card

/**
 * Names derived from a card's id: segment keys ("card:<cardHex>:<seqEpoch hex>:<segNo hex>"),
 * the draft id of a segment's recording ("card-<cardHex>-<seqEpoch hex>-<segNo hex>.m4a") and the
 * name the card advertises ("Bridebex " and the last two id bytes in upper-case hex).
 */
object CardIdentity {
    const val SEPARATOR = ':'

    fun segmentKey(cardId: ByteArray, seqEpoch: Long, segNo: Long): String =
        listOf("card", cardHex(cardId), seqEpoch.toString(16), segNo.toString(16))
            .joinToString(SEPARATOR.toString())

    fun draftId(cardId: ByteArray, seqEpoch: Long, segNo: Long): String =
        "card-${cardHex(cardId)}-${seqEpoch.toString(16)}-${segNo.toString(16)}.m4a"

    /** The draft id of a segment key; a key not made by [segmentKey] throws. */
    fun draftIdForKey(key: String): String {
        val parts = key.split(SEPARATOR)
        require(parts.size == 4 && parts[0] == "card") { "not a segment key" }
        return draftId(cardBytes(parts[1]), parts[2].toLong(16), parts[3].toLong(16))
    }

    fun displayName(cardId: ByteArray): String =
        "Bridebex " + cardHex(cardId.copyOfRange(maxOf(0, cardId.size - 2), cardId.size)).uppercase()
}
