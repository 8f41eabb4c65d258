/*
 * Parses an ask-started payload in fixed field order: id, codec, sample rate, then UI language.
 */
package dev.bridebex.evo.card

/** 开始提问消息:提问 id、编码、采样率与界面语言。 */
class AskStarted(p: ByteArray) {
    val askId: Int
    val codec: Int
    val sampleRate: Long
    val uiLang: Int

    init {
        val r = CardReader(p)
        askId = r.u16()
        codec = r.u8()
        sampleRate = r.u32()
        uiLang = r.u8()
    }
}
