/*
 * Parses an abort payload: otaId is read first with u16, then reason with u8.
 */
package dev.bridebex.evo.card

class OtaAborted(p: ByteArray) {
  val otaId: Int
  val reason: Int

  init {
    val r = CardReader(p)
    otaId = r.u16()
    reason = r.u8()
  }
}
