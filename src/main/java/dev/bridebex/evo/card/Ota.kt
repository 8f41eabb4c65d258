/*
 * Firmware-update constants; CAPABILITY is bit 2, so its value is 4.
 */
package dev.bridebex.evo.card

object Ota {
  const val CAPABILITY = 1L shl 2
  const val DATA_TYPE = 0x30
  const val PROGRESS_RESEND = 0x01
  const val PROGRESS_COMPLETE = 0x02
}
