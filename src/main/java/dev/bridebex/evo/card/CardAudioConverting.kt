package dev.bridebex.evo.card

import java.io.File
import java.io.IOException

/**
 * 按住说话音频转码(IMA‑ADPCM → AAC)。
 */
interface CardAudioConverting {
    /**
     * 转码一条按住说话录音,写入 [target]。
     * @param adpcm 拼好的原始 IMA‑ADPCM 数据
     * @param codec ADPCM 参数
     * @return 音频时长(毫秒)
     */
    @Throws(IOException::class)
    fun convert(adpcm: File, codec: CardCodec, target: File): Long
}
