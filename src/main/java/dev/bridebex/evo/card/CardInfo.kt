package dev.bridebex.evo.card

/**
 * The card's info characteristic: "MIRA" (4 ASCII bytes), u8 protocol major the card speaks, u8
 * lowest phone protocol major it accepts, u8 flags (bit 0: pairing mode). Later bytes are ignored.
 */
class CardInfo(val verdict: String, val pairingMode: Boolean) {
    companion object {
        /** Protocol major this app speaks (the one hello offers). */
        private const val MAJOR = 1
        private val MAGIC = "MIRA".toByteArray(Charsets.US_ASCII)

        /** Null when the value is not a card's info; verdict is "ok", "updateApp" or "updateCard". */
        fun parse(info: ByteArray): CardInfo? {
            if (info.size < 7 || !cardBytesEqual(info.copyOfRange(0, 4), MAGIC)) return null
            val r = CardReader(info)
            r.bytes(4)
            val major = r.u8()
            val minMajor = r.u8()
            val flags = r.u8()
            val verdict = when {
                minMajor > MAJOR -> "updateApp"
                major < MAJOR -> "updateCard"
                else -> "ok"
            }
            return CardInfo(verdict, flags and 1 != 0)
        }
    }
}
