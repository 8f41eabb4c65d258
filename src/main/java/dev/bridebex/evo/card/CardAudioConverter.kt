/*
 * Converts a card recording into an M4A file. The whole ADPCM file is read and decoded by
 * CardAdpcm into 16-bit mono samples. encode then feeds those samples through an AAC-LC MediaCodec
 * encoder into a MediaMuxer. The encoder and muxer are created for each call and released in
 * finally. The muxer is started only after the encoder reports its output format, and the returned
 * duration is derived from the sample count.
 */
package dev.bridebex.evo.card

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteOrder

/**
 * [CardAudioConverting] 的 Android 实现:IMA‑ADPCM → 16-bit PCM → AAC/M4A,AAC 编码靠 [MediaCodec]。
 */
class CardAudioConverter : CardAudioConverting {
    @Throws(IOException::class)
    override fun convert(adpcm: File, codec: CardCodec, target: File): Long {
        // 仅支持编码 id 1、8–48kHz、单声道、4 bit 的 ADPCM,其他形态拒转。
        require(codec.id == 1 && codec.channels == 1 && codec.bits == 4 &&
            codec.rate in 8000..48000 && codec.blockAlign > 4)
        val rate = codec.rate.toInt()
        val pcm = CardAdpcm.decode(
            adpcm.readBytes(),
            codec.blockAlign,
            // 样本数上限约为一小时的录音
            (rate * 3599.9).toInt(),
        )
        // An empty decode, for example from an empty file, is rejected with
        // IllegalArgumentException before any encoder is created.
        require(pcm.isNotEmpty())
        encode(pcm, rate, target)
        // Duration in ms comes from the sample count; for example, 32000 samples at 16000 Hz give
        // 2000.
        return pcm.size * 1000L / rate
    }

    @Throws(IOException::class)
    private fun encode(pcm: ShortArray, rate: Int, target: File) {
        val mime = MediaFormat.MIMETYPE_AUDIO_AAC
        val format = MediaFormat.createAudioFormat(mime, rate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC) // AAC-LC
            setInteger(MediaFormat.KEY_BIT_RATE, 48_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        }
        val codec = MediaCodec.createEncoderByType(mime)
        // started 记录 Muxer 是否已 start;stop() 只在 start 过后调用。
        var started = false
        val muxer = try {
            MediaMuxer(target.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: IOException) {
            // The target cannot be opened: the encoder is released here, as the finally below is
            // not reached.
            codec.release()
            throw e
        }
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var track = -1
            var inDone = false
            var consumed = 0
            var outDone = false
            // Feeding and draining share one loop with 10 ms timeouts, so the encoder is emptied
            // while it is being fed; the loop ends only when an output buffer carries
            // END_OF_STREAM.
            while (!outDone) {
                if (!inDone) {
                    val input = codec.dequeueInputBuffer(10_000)
                    if (input >= 0) {
                        val inBuf = codec.getInputBuffer(input)!!
                        inBuf.clear()
                        inBuf.order(ByteOrder.nativeOrder())
                        // n counts samples, not bytes: remaining() is halved because each short
                        // takes two bytes.
                        val n = minOf(inBuf.remaining() / 2, pcm.size - consumed)
                        for (i in 0 until n) inBuf.putShort(pcm[consumed + i])
                        // The timestamp counts the samples written before this buffer; after 16000
                        // samples at 16 kHz it is 1,000,000 µs.
                        val ptsUs = consumed.toLong() * 1_000_000 / rate
                        consumed += n
                        // The last input buffer carries END_OF_STREAM, and the encoder later
                        // echoes it on an output buffer.
                        inDone = consumed >= pcm.size
                        codec.queueInputBuffer(input, 0, n * 2, ptsUs, if (inDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    // The track can be added and the muxer started only once the encoder's real
                    // output format is known.
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        started = true
                    }
                    outIndex >= 0 -> {
                        val out = codec.getOutputBuffer(outIndex)!!
                        // Codec config buffers are skipped by zeroing their size, because the
                        // muxer takes that data from the track format.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                        // Output that arrives before the muxer has started is released without
                        // being written.
                        if (info.size > 0 && started) {
                            out.position(info.offset)
                            out.limit(info.offset + info.size)
                            muxer.writeSampleData(track, out, info)
                        }
                        codec.releaseOutputBuffer(outIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outDone = true
                    }
                }
            }
        } finally {
            // A failing encoder stop is ignored, so that the encoder and muxer are still released.
            runCatching { codec.stop() }
            codec.release()
            if (started) runCatching { muxer.stop() } // 只在真的 start 过时 stop,否则状态非法
            muxer.release()
        }
    }
}
