/*
 * Reads ADTS-framed AAC-LC audio from a random-access file and passes each frame's payload, with
 * its start time in microseconds, to a callback. Each 7-byte header is checked by parseAdtsHeader.
 * The first header fixes the stream format, and every later header must match it. Reading stops at
 * end of file, at a truncated final frame, or once the next frame would pass the duration cap. The
 * result is the number of frames delivered.
 */
package dev.bridebex.evo

import java.io.RandomAccessFile

private const val ADTS_HEADER_BYTES = 7
internal const val AAC_LC = 2
internal const val AAC_FRAME_SAMPLES = 1024

// Indexed by the ADTS sampling_frequency_index
internal val ADTS_SAMPLE_RATES =
    intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

internal fun parseAdtsHeader(raw: ByteArray): AdtsHeader {
    require(raw.size >= ADTS_HEADER_BYTES) { "Short ADTS header" }
    val b = IntArray(ADTS_HEADER_BYTES) { raw[it].toInt() and 0xFF }

    // Byte 0 plus the high nibble of byte 1 form the 12-bit syncword. Masking with 0xF6 also
    // requires the two layer bits to be zero, while ignoring the MPEG-version and protection bits.
    require(b[0] == 0xFF && (b[1] and 0xF6) == 0xF0) { "Invalid ADTS header" }

    val header = AdtsHeader(
        audioObjectType = (b[2] shr 6) + 1,
        samplingIndex = (b[2] shr 2) and 0x0F,
        channelConfig = ((b[2] and 0x01) shl 2) or (b[3] shr 6),
        headerSize = if (b[1] and 0x01 == 1) ADTS_HEADER_BYTES else ADTS_HEADER_BYTES + 2,
        frameLength = ((b[3] and 0x03) shl 11) or (b[4] shl 3) or (b[5] shr 5),
    )
    require(header.audioObjectType == AAC_LC) { "Only AAC-LC is supported" }
    require(header.samplingIndex < ADTS_SAMPLE_RATES.size) { "Unsupported sampling index" }
    require(header.channelConfig in 1..7) { "Channel layout must be in the header" }
    // The low two bits hold the raw-block count minus one, so only single-block frames get
    // through.
    require(b[6] and 0x03 == 0) { "One raw data block per frame" }
    require(header.frameLength > header.headerSize) { "Empty ADTS frame" }
    return header
}

internal fun readAdtsFrames(
    input: RandomAccessFile,
    maxDurationUs: Long,
    onFrame: (AdtsHeader, ByteArray, Long) -> Unit,
): Long {
    var frames = 0L
    var stream: AdtsHeader? = null
    val raw = ByteArray(ADTS_HEADER_BYTES)
    while (input.filePointer + ADTS_HEADER_BYTES <= input.length()) {
        input.readFully(raw)
        val header = parseAdtsHeader(raw)
        // The first parsed header becomes the reference for all later frames.
        val expected = stream ?: header.also { stream = it }
        require(header.sameStreamAs(expected)) { "ADTS format changed mid-stream" }
        // frameLength includes the 7 header bytes already read. A frame that runs past the end of
        // the file is dropped without being read.
        if (input.filePointer + header.frameLength - ADTS_HEADER_BYTES > input.length()) break
        // This is the end time once this frame is included, using integer division. At 44100 Hz
        // the first frame gives 1024 * 1000000 / 44100 = 23219 µs.
        val durationUs = (frames + 1) * AAC_FRAME_SAMPLES * 1_000_000L / expected.sampleRate
        if (durationUs > maxDurationUs) break
        if (header.headerSize == ADTS_HEADER_BYTES + 2) input.skipBytes(2)
        val payload = ByteArray(header.frameLength - header.headerSize)
        input.readFully(payload)
        onFrame(
            expected,
            payload,
            frames * AAC_FRAME_SAMPLES * 1_000_000L / expected.sampleRate,
        )
        frames++
    }
    // This also throws when the very first frame already exceeds maxDurationUs.
    require(frames > 0) { "No complete AAC frames" }
    return frames
}
