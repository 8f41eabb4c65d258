package dev.bridebex.evo.card

/** Keeps each binding's secret under an account name ("owner:cardHex"). */
interface CardSecretVault {
    /** The stored secret, or null when there is none (or it can no longer be opened). */
    fun read(account: String): ByteArray?

    fun write(account: String, secret: ByteArray)

    fun delete(account: String)
}
