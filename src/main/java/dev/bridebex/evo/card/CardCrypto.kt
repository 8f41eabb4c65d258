package dev.bridebex.evo.card

/** HMAC-SHA256 与随机数据源。 */
interface CardCrypto {
    /** HMAC-SHA256。 */
    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray

    /** 返回 [count] 个随机字节。 */
    fun random(count: Int): ByteArray
}
