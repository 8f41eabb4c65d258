package dev.bridebex.evo.card

/** 时间源与时区。 */
interface CardClock {
    fun nowMs(): Long

    /**
     * 本地时区相对 UTC 的偏移(分钟)。
     */
    fun tzOffsetMin(): Int
}
