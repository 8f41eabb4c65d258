/*
 * Encodes command bodies and decodes event frames with CardWriter and CardReader. A command is
 * opcode, request id, a 16-bit length and the payload; an event adds flags and status bytes before
 * its length. Ask text is cut to whole code points, and answers are split into MTU-sized chunks
 * carrying the ask id, total length, offset and a last-chunk flag.
 */
package dev.bridebex.evo.card

import java.io.ByteArrayOutputStream

/** Frame codecs for the card: command frames, event frames and the bodies they carry. */
object CardFrames {
    fun cmd(opcode: Int, reqId: Int, payload: ByteArray = ByteArray(0)): ByteArray =
        CardWriter().u8(opcode).u8(reqId).u16(payload.size).bytes(payload).done()

    /**
     * Throws CardFrameException when bytes remain after the declared payload.
     */
    fun evt(frame: ByteArray): EvtFrame {
        val r = CardReader(frame)
        val opcode = r.u8()
        val reqId = r.u8()
        val flags = r.u8()
        // The fourth header byte is the status of a response (0 for success).
        val status = r.u8()
        val payload = r.bytes(r.u16())
        if (r.remaining != 0) throw CardFrameException("trailing bytes")
        return EvtFrame(opcode, reqId, flags, payload, status)
    }

    fun hello(major: Int, minor: Int, minMajor: Int, platform: Int, phoneNonce: ByteArray, appBuild: Int): ByteArray =
        CardWriter().u8(major).u8(minor).u8(minMajor).u8(platform).bytes(phoneNonce).u16(appBuild).done()

    fun bind(bindingId: ByteArray, secret: ByteArray, uiLang: Int): ByteArray =
        CardWriter().bytes(bindingId).bytes(secret).u8(uiLang).done()

    fun timeSync(unixMs: Long, tzOffsetMin: Int): ByteArray =
        CardWriter().u64(unixMs).i16(tzOffsetMin).done()

    fun list(after: Long, max: Int): ByteArray = CardWriter().u32(after).u8(max).done()

    fun segNo(seg: Long): ByteArray = CardWriter().u32(seg).done()

    fun xferStart(segNo: Long, from: Long, window: Int, followLive: Boolean): ByteArray =
        CardWriter().u32(segNo).u32(from).u16(window).u8(if (followLive) 1 else 0).done()

    fun xferStop(id: Int): ByteArray = CardWriter().u16(id).done()

    fun commit(segNo: Long, total: Long, sha: ByteArray): ByteArray =
        CardWriter().u32(segNo).u32(total).bytes(sha).done()

    fun liveSubscribe(enable: Boolean, window: Int): ByteArray =
        CardWriter().u8(if (enable) 1 else 0).u16(window).done()

    /**
     * Each present setting is written as a type byte, a length byte and the value. Null settings
     * are left out, so all nulls give an empty body.
     */
    fun setConfig(uiLang: Int?, maxSegmentSec: Long?, liveEnabled: Boolean?, idleDisconnectSec: Int?): ByteArray {
        val w = CardWriter()
        uiLang?.let { w.u8(1).u8(1).u8(it) }
        maxSegmentSec?.let { w.u8(2).u8(4).u32(it) }
        liveEnabled?.let { w.u8(3).u8(1).u8(if (it) 1 else 0) }
        idleDisconnectSec?.let { w.u8(4).u8(2).u16(it) }
        return w.done()
    }

    /**
     * Field order is a leading 0x20 byte, the resend flag, transfer id, received offset, durable
     * offset and window.
     */
    fun ack(resend: Boolean, xferId: Int, received: Long, durable: Long, window: Int): ByteArray =
        CardWriter().u8(0x20).u8(if (resend) 1 else 0).u16(xferId).u32(received).u32(durable).u16(window).done()

    /** Number of list items per page for the given MTU, kept within 1..255. */
    fun listPageSize(mtu: Int): Int = ((mtu - 11) / SegmentEntry.SIZE).coerceIn(1, 255)

    /**
     * A question frame needs at least 12 bytes, DataFrame.TYPE in byte 0 and the question flag in
     * byte 1.
     */
    fun isQuestionData(frame: ByteArray): Boolean =
        frame.size >= 12 && frame[0] == DataFrame.TYPE.toByte() && frame[1].toInt() and Ask.DATA_FLAG_QUESTION != 0

    /** Whole-code-point UTF-8, capped at [max] bytes. */
    fun utf8(text: String, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val s = String(Character.toChars(cp))
            val b = s.toByteArray(Charsets.UTF_8)
            // Stops at the first code point that would overflow. Example: max 4 with "aé€" keeps a
            // and é (3 bytes); € needs 3 more, so 3 bytes are returned.
            if (out.size() + b.size > max) break
            out.write(b)
            i += Character.charCount(cp)
        }
        return out.toByteArray()
    }

    fun askStatus(askId: Int, stage: Int, heard: String): ByteArray {
        val h = utf8(heard, Ask.HEARD_MAX_BYTES)
        return CardWriter().u16(askId).u8(stage).u8(h.size).bytes(h).done()
    }

    fun askError(askId: Int, code: Int): ByteArray = CardWriter().u16(askId).u8(code).done()

    /**
     * Example: MTU 185 gives 171 bytes per chunk, and any MTU above 247 gives 233.
     */
    fun answerChunkSize(mtu: Int): Int = minOf(mtu, 247) - 14

    /** Splits one answer into MTU-sized chunks; the last chunk is flagged. */
    fun askAnswer(askId: Int, text: String, mtu: Int): List<ByteArray> {
        // Empty text becomes a single space, so at least one chunk, flagged last, is always
        // produced.
        val data = utf8(text.ifEmpty { " " }, Ask.ANSWER_MAX_BYTES)
        val per = answerChunkSize(mtu)
        val chunks = mutableListOf<ByteArray>()
        var off = 0
        // Example: 500 bytes at 233 per chunk give chunks at offsets 0, 233 and 466, and only the
        // last is flagged.
        while (off < data.size) {
            val end = minOf(off + per, data.size)
            chunks += CardWriter()
                .u16(askId).u16(data.size).u16(off).u8(if (end == data.size) 1 else 0)
                .bytes(data.copyOfRange(off, end))
                .done()
            off = end
        }
        return chunks
    }

    /**
     * Example: MTU 247 leaves 232 payload bytes.
     */
    fun dataPayloadSize(mtu: Int): Int = mtu - 15
}
