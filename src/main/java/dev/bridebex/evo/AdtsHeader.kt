/*
 * Holds the fields decoded from one ADTS header and derives the sample rate, channel count and
 * two-byte AudioSpecificConfig from them. sameStreamAs compares only format fields, so frames with
 * different lengths or CRC presence still count as one stream.
 */
package dev.bridebex.evo

internal class AdtsHeader(
    val audioObjectType: Int,
    val samplingIndex: Int,
    val channelConfig: Int,
    val headerSize: Int,
    val frameLength: Int,
) {
    /**
     * The lookup is in range only because parseAdtsHeader rejects larger indices. Index 4 gives
     * 44100.
     */
    val sampleRate: Int get() = ADTS_SAMPLE_RATES[samplingIndex]

    // channel_configuration 7 is the 7.1 layout, i.e. eight channels.
    val channelCount: Int get() = if (channelConfig == 7) 8 else channelConfig

    // Two-byte AudioSpecificConfig: object type, sampling index, channel configuration
    fun audioSpecificConfig(): ByteArray = byteArrayOf(
        ((audioObjectType shl 3) or (samplingIndex shr 1)).toByte(),
        ((samplingIndex and 0x01 shl 7) or (channelConfig shl 3)).toByte(),
    )

    fun sameStreamAs(other: AdtsHeader) =
        audioObjectType == other.audioObjectType && samplingIndex == other.samplingIndex &&
            channelConfig == other.channelConfig
}
