package dev.bridebex.evo.card

/** XFER_START response payload: u16 xferId, which the transfer's data frames carry. */
class XferStarted(p: ByteArray) {
    val xferId: Int = CardReader(p).u16()
}
