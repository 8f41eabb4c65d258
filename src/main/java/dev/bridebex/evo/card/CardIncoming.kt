package dev.bridebex.evo.card

/** What [CardLink.next] hands over: nothing in time, the end of the link, or one notification. */
sealed class CardIncoming {
    object Timeout : CardIncoming()

    object Closed : CardIncoming()

    /** A frame from the data characteristic (segment or question bytes). */
    class Data(val frame: ByteArray) : CardIncoming()

    /** A frame from the event characteristic (responses and card events). */
    class Evt(val frame: ByteArray) : CardIncoming()
}
