package dev.bridebex.evo.card

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The phone's [CardCrypto]: the platform's HMAC-SHA256 and SecureRandom. */
object SystemCrypto : CardCrypto {
    private val random = SecureRandom()

    override fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    override fun random(count: Int): ByteArray = ByteArray(count).also { random.nextBytes(it) }
}
