package dev.bridebex.evo.card

/** Bodies of the firmware-install commands and the image data frames. */
object OtaFrames {
    /** OTA_BEGIN body: u32 fwVer, u32 image size, u16 hwRev, 32-byte SHA-256, 64-byte signature. */
    fun begin(fwVer: Long, size: Int, hwRev: Int, sha256: ByteArray, signature: ByteArray): ByteArray =
        CardWriter().u32(fwVer).u32(size.toLong()).u16(hwRev).bytes(sha256).bytes(signature).done()

    /** OTA_END / OTA_ABORT body: u16 otaId. */
    fun id(otaId: Int): ByteArray = CardWriter().u16(otaId).done()

    /**
     * Image data, written to the ack characteristic like a data frame: u8 [Ota.DATA_TYPE], u8
     * flags (0), u16 otaId, u32 offset, u32 CRC-32 of the chunk, then image[from, end).
     */
    fun data(otaId: Int, offset: Int, image: ByteArray, from: Int, end: Int): ByteArray =
        CardWriter().u8(Ota.DATA_TYPE).u8(0).u16(otaId).u32(offset.toLong())
            .u32(CardCrc32.of(image, from, end)).bytes(image.copyOfRange(from, end)).done()

    /** Image bytes per data frame: the ATT payload less the 12-byte header, e.g. 232 at MTU 247. */
    fun chunkSize(mtu: Int): Int = mtu - 15
}
