package dev.bridebex.evo.card

/** A question the card recorded, complete and CRC-checked: IMA ADPCM bytes as [CardCodec] lays them out. */
class CardQuestion(
    val askId: Int,
    val adpcm: ByteArray,
    val sampleRate: Long,
    val durationMs: Long,
    val uiLang: Int,
)
