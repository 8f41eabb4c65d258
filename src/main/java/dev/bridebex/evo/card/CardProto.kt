package dev.bridebex.evo.card

/** Protocol constants shared with the card's firmware. */
object CardProto {
    /** Prefix of the MAC the phone sends in AUTH: label, cardId, cardNonce, phoneNonce. */
    val AUTH_LABEL_PHONE = "bridebex-card-auth-phone-v1".toByteArray(Charsets.US_ASCII)

    /** Prefix of the MAC the card answers with: label, cardId, phoneNonce, cardNonce. */
    val AUTH_LABEL_CARD = "bridebex-card-auth-card-v1".toByteArray(Charsets.US_ASCII)
}
