package dev.bridebex.evo.card

/** The card stayed silent for longer than the exchange allows. */
class LinkTimeout : Exception("timeout")

/** The link closed in the middle of an exchange. */
class LinkClosed : Exception("closed")

/** The card answered a request with a status the exchange cannot go on from. */
class UnexpectedStatus(val status: Int) : Exception("status $status")
