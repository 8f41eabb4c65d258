/*
 * Firmware image, with the version, hardware revision, digest and signature that install sends
 * first.
 */
package dev.bridebex.evo.card

class CardFirmware(
    val fwVer: Long,
    val hwRev: Int,
    val sha256: ByteArray,
    val signature: ByteArray,
    val image: ByteArray,
)
