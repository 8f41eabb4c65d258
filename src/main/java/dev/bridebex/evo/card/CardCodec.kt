package dev.bridebex.evo.card

/** 录音编码参数(默认:编码 id 1 · 16 kHz 单声道 · 4 bit · blockAlign 256 · 505 样本/块)。 */
data class CardCodec(
    val id: Int = 1,
    val rate: Long = 16000L,
    val channels: Int = 1,
    val bits: Int = 4,
    val blockAlign: Int = 256,
    val samplesPerBlock: Int = 505,
)
