/*
 * Holds protocol constants for question voice messages: the data-flag bit that marks a question,
 * byte limits for heard and answer text, and numeric codes for stage, end reason and error.
 */
package dev.bridebex.evo.card

/**
 * 提问语音相关常量。
 */
object Ask {
    /** 数据 flags 位 3:置位表示提问语音。 */
    const val DATA_FLAG_QUESTION = 0x08

    /** "已听到"文字长度上限(字节)。 */
    const val HEARD_MAX_BYTES = 96

    /** 答复文字长度上限(字节)。 */
    const val ANSWER_MAX_BYTES = 1024

    /** 提问阶段。 */
    const val STAGE_HEARD = 0x01
    const val STAGE_THINKING = 0x02

    /** 提问结束原因。 */
    const val END_SENT = 0x00
    const val END_CANCELLED = 0x01
    const val END_MAX_LENGTH = 0x02

    /** 提问出错原因。 */
    const val ERROR_NOT_HEARD = 0x01
    const val ERROR_OFFLINE = 0x02
    const val ERROR_FAILED = 0x03
    const val ERROR_SIGNED_OUT = 0x04
    const val ERROR_OPEN_APP = 0x05
}
