/*
 * Runs CardEngine against PlayedCard, a scripted card that parses each command frame and queues
 * replies and data frames. The tests check pairing, authentication, segment transfer, firmware
 * install, removal and the ask flow. The engine writes through writeCmd and writeAck and reads
 * with next, which drains queued replies first, then later, then returns Closed, so a session ends
 * when the card falls silent. Recordings land in a CardFileStore under a temporary folder, with
 * MapVault holding bind secrets in memory and PcmConverter turning ADPCM into raw samples. A fixed
 * clock makes captured times exact, and the listener logs each callback as a string in events.
 */
package dev.bridebex.evo.card

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

/** A card played by the test through CardLink, answering as card-protocol.md lays it out. */
class PlayedCard : CardLink {
    /**
     * CardFrames.dataPayloadSize derives the bytes per data frame from this.
     */
    override val mtu = 100
    val cardId = byteArrayOf(1, 2, 3, 4, 5, 6, 0x1a, 0x2f)
    private val cardNonce = ByteArray(16) { 7 }
    private var phoneNonce = ByteArray(16)
    /**
     * False refuses BIND with status 10, and readInfo's last byte reports it.
     */
    var pairing = true
    /**
     * Set by a successful BIND and cleared by UNBIND with status 0; null means unbound.
     */
    var secret: ByteArray? = null
    var bindingId = ByteArray(16)
    var minor = 4
    /**
     * badMac spoils the card's AUTH proof, abortTransfer stops after one data frame, abortOta
     * answers OTA chunks with aborts, and corruptFirst spoils one data frame.
     */
    var badMac = false
    var abortTransfer = false
    var abortOta = false
    var corruptFirst = false
    var resends = 0
    private var sending = ByteArray(0)
    var unbindStatus = 0
    /**
     * Sorted, so LIST_SEGMENTS pages run in id order; SEG_COMMIT removes entries.
     */
    val segments = sortedMapOf<Long, ByteArray>()
    /**
     * Ids still recording, listed with a live flag.
     */
    val live = HashSet<Long>()
    /**
     * Replaces the digest GET_SEG_META reports, to force a mismatch.
     */
    val metaSha = HashMap<Long, ByteArray>()
    val commits = ArrayList<Long>()
    val ops = ArrayList<Int>()
    val askErrors = ArrayList<Int>()
    val answer = ByteArrayOutputStream()
    val image = ByteArrayOutputStream()
    private var imageSha = ByteArray(0)
    /**
     * Frames queued by writeCmd and writeAck, read by next in order.
     */
    private val out = ArrayDeque<CardIncoming>()
    /** Unsolicited frames the card sends once everything else has been read. */
    val later = ArrayDeque<CardIncoming>()

    override fun readInfo() = CardWriter().bytes("MIRA".toByteArray()).u8(1).u8(1).u8(if (pairing) 1 else 0).done()

    /**
     * Frames in later reach the engine only after every queued reply has been read; timeoutMs is
     * not used.
     */
    override fun next(timeoutMs: Int): CardIncoming = out.removeFirstOrNull() ?: later.removeFirstOrNull() ?: CardIncoming.Closed

    /**
     * Event frame: op, request id, a zero byte, status, then a 16-bit length and payload.
     */
    private fun evt(op: Int, id: Int, status: Int, p: ByteArray) =
        CardIncoming.Evt(CardWriter().u8(op).u8(id).u8(0).u8(status).u16(p.size).bytes(p).done())

    fun event(op: Int, p: ByteArray) = evt(op, 0, 0, p)

    /**
     * Data frame: type 0x10, flags, transfer id, offset, CRC32 of the bytes, then the bytes,
     * behind a 12-byte header.
     */
    fun data(id: Int, offset: Int, bytes: ByteArray, flags: Int) = CardIncoming.Data(
        CardWriter().u8(0x10).u8(flags).u16(id).u32(offset.toLong()).u32(CardCrc32.of(bytes)).bytes(bytes).done(),
    )

    /**
     * Each side proves the secret with HMAC-SHA-256 over a label, the card id and two values, the
     * nonces in the order each caller passes.
     */
    private fun mac(label: ByteArray, a: ByteArray, b: ByteArray) = SystemCrypto.hmacSha256(secret!!, label + cardId + a + b)

    override fun writeCmd(frame: ByteArray) {
        val f = CardReader(frame)
        val op = f.u8()
        val id = f.u8()
        // Command frames carry op, id, then a 16-bit length and the payload read into r.
        val r = CardReader(f.bytes(f.u16()))
        ops += op
        // A reply echoes the request id with the op's high bit set.
        fun reply(status: Int, p: ByteArray = ByteArray(0)) = out.addLast(evt(op or 0x80, id, status, p))
        when (op) {
            Op.HELLO -> {
                r.bytes(4); phoneNonce = r.bytes(16)
                // Besides the bound flag, ids and nonce, the reply ends with 3 and 10: 3 goes into
                // the draft and segment ids below, and 10 is reported as the firmware version.
                reply(0, CardWriter().u8(1).u8(minor).u32(Ota.CAPABILITY).u8(if (secret != null) 1 else 0)
                    .bytes(cardId).bytes(bindingId).bytes(cardNonce).u32(3).u32(10).done())
            }
            // Status 3 when unbound or the phone's MAC is wrong; otherwise the card's MAC, with
            // its first byte bumped under badMac.
            Op.AUTH -> if (secret == null || !cardBytesEqual(r.bytes(32), mac(CardProto.AUTH_LABEL_PHONE, cardNonce, phoneNonce))) reply(3)
                else reply(0, mac(CardProto.AUTH_LABEL_CARD, phoneNonce, cardNonce).also { if (badMac) it[0] = (it[0] + 1).toByte() })
            // BIND is refused out of pairing mode (10) or when already bound (15).
            Op.BIND -> when {
                !pairing -> reply(10)
                secret != null -> reply(15)
                else -> { bindingId = r.bytes(16); secret = r.bytes(32); reply(0) }
            }
            Op.UNBIND -> {
                // A nonzero unbindStatus refuses and keeps the secret.
                if (unbindStatus == 0) secret = null
                reply(unbindStatus)
            }
            // The card clock reads 100_000 at the sync; GET_SEG_META later gives the segment start
            // as 40_000 on that clock.
            Op.TIME_SYNC -> reply(0, CardWriter().u32(1).u64(100_000).u64(Long.MIN_VALUE).done())
            Op.LIST_SEGMENTS -> {
                val after = r.u32()
                val page = segments.keys.filter { it > after }.take(r.u8())
                // The more flag is set when any id lies past the last one on this page, or past
                // the cursor when the page is empty.
                val w = CardWriter().u8(if (segments.keys.any { it > (page.lastOrNull() ?: after) }) 1 else 0).u8(page.size)
                page.forEach { w.u32(it).u8(if (it in live) 1 else 0).u32(5_000).bytes(ByteArray(9)) }
                reply(0, w.done())
            }
            Op.GET_SEG_META -> {
                val seg = r.u32()
                // Unknown segment: status 6.
                val bytes = segments[seg] ?: return reply(6)
                val sha = metaSha[seg] ?: MessageDigest.getInstance("SHA-256").digest(bytes)
                reply(0, CardWriter().u8(1).u8(4).u32(bytes.size.toLong()).u8(2).u8(32).bytes(sha)
                    .u8(7).u8(8).u64(40_000).u8(8).u8(4).u32(1).done())
            }
            Op.XFER_START -> {
                // Only known segments may be requested; the whole segment from the requested
                // offset is queued at once after the reply.
                sending = segments[r.u32()]!!
                val from = r.u32().toInt()
                reply(0, CardWriter().u16(5).done())
                stream(from)
            }
            Op.SEG_COMMIT -> { val seg = r.u32(); commits += seg; segments.remove(seg); reply(0) }
            Op.ASK_ANSWER -> {
                // Skips the ask header fields; everything left is answer text, appended in arrival
                // order.
                r.u16(); r.u16(); r.u16(); r.u8()
                answer.write(r.bytes(r.remaining))
                reply(0)
            }
            Op.ASK_ERROR -> { r.u16(); askErrors += r.u8(); reply(0) }
            Op.OTA_BEGIN -> {
                // Keeps the SHA-256 the image must match; the reply gives transfer id 9, offset 0
                // and chunk size 512.
                r.u32(); r.u32(); r.u16(); imageSha = r.bytes(32)
                reply(0, CardWriter().u16(9).u32(0).u16(512).done())
            }
            // Status 7 when the received image hashes to something else.
            Op.OTA_END -> reply(if (cardBytesEqual(MessageDigest.getInstance("SHA-256").digest(image.toByteArray()), imageSha)) 0 else 7)
            else -> reply(0)
        }
    }

    private fun stream(start: Int) {
        var from = start
        val per = CardFrames.dataPayloadSize(mtu)
        while (from < sending.size) {
            val end = minOf(sending.size, from + per)
            // Flag 1 marks the last frame.
            out.addLast(data(5, from, sending.copyOfRange(from, end), if (end == sending.size) 1 else 0))
            // Byte 12 is the first payload byte after the 12-byte header, so that frame's CRC no
            // longer matches; only one frame is spoiled.
            if (corruptFirst) { (out.last() as CardIncoming.Data).frame[12]++; corruptFirst = false }
            // Event 70 ends the transfer after one frame.
            if (abortTransfer) { out.addLast(event(70, CardWriter().u16(5).done())); return }
            from = end
        }
    }

    override fun writeAck(frame: ByteArray) {
        val r = CardReader(frame)
        // Transfer ack: u8 0x20, u8 resend, u16 xferId, u32 received, ...
        if (frame[0].toInt() == 0x20) {
            r.u8()
            // A resend request replays the segment from the offset the phone reports received.
            if (r.u8() == 1) { r.u16(); resends++; stream(r.u32().toInt()) }
            return
        }
        // Any other frame that is not OTA data is ignored.
        if (r.u8() != Ota.DATA_TYPE) return
        r.u8(); r.u16()
        val offset = r.u32()
        r.u32()
        // Only a chunk at the current end is appended, so a repeated chunk is not written twice.
        if (offset == image.size().toLong()) image.write(r.bytes(r.remaining))
        // Each chunk is answered with progress giving bytes received, or with an abort under
        // abortOta.
        out.addLast(
            if (abortOta) event(74, CardWriter().u16(9).u8(1).done())
            else event(73, CardWriter().u16(9).u32(image.size().toLong()).u8(0).done()),
        )
    }
}

/** Keeps secrets in memory, as the keystore would. */
class MapVault : CardSecretVault {
    val map = HashMap<String, ByteArray>()
    override fun read(account: String) = map[account]
    override fun write(account: String, secret: ByteArray) { map[account] = secret }
    override fun delete(account: String) { map.remove(account) }
}

/** Decodes the ADPCM for real and writes the samples as the "converted" audio. */
class PcmConverter : CardAudioConverting {
    override fun convert(adpcm: File, codec: CardCodec, target: File): Long {
        // Int.MAX_VALUE puts no cap on decoded samples.
        val pcm = CardAdpcm.decode(adpcm.readBytes(), codec.blockAlign, Int.MAX_VALUE)
        // Samples are written low byte first: it / 2 picks the sample and it % 2 the byte.
        target.writeBytes(ByteArray(pcm.size * 2) { (pcm[it / 2].toInt() shr (8 * (it % 2))).toByte() })
        // Duration is samples × 1000 / rate in ms, rounded down.
        return pcm.size * 1000L / codec.rate
    }
}

@RunWith(RobolectricTestRunner::class)
class CardEngineTest {
    @get:Rule val dir = TemporaryFolder()
    private val card = PlayedCard()
    private val vault = MapVault()
    /**
     * Built on first use, once dir exists, with u1 as the active owner.
     */
    private val store by lazy { CardFileStore(dir.root, vault, PcmConverter()).apply { activeOwner = "u1" } }
    private val events = ArrayList<String>()
    /**
     * Fixed at 1_700_000_000_000 ms and a 60-minute zone offset, so captured times are exact.
     */
    private val clock = object : CardClock {
        override fun nowMs() = 1_700_000_000_000L
        override fun tzOffsetMin() = 60
    }
    private lateinit var engine: CardEngine
    private val listener = object : CardEngineListener {
        override fun cardIssue(kind: String, key: String) { events += "issue $kind" }
        override fun cardSegmentSaved(draftId: String) { events += "saved $draftId" }
        override fun cardQuestion(question: CardQuestion) {
            events += "question ${question.askId} ${question.adpcm.size}"
            // Answering inside the callback sends the reply within the same session.
            engine.askAnswer(question.askId, "Sunny, 21 degrees")
        }
        override fun cardAskDelivered(askId: Int, ok: Boolean) { events += "delivered $askId $ok" }
        override fun cardUpdateProgress(received: Int, total: Int) { events += "ota $received" }
        override fun cardUpdateResult(result: String) { events += "result $result" }
        override fun cardFirmware(fwVer: Long, updatable: Boolean) { events += "fw $fwVer $updatable" }
    }

    /**
     * The engine is also kept in the field the listener answers through.
     */
    private fun engine() = CardEngine(card, store, SystemCrypto, clock, 2, 7, listener).also { engine = it }

    /** IMA ADPCM blocks as the card records them: header, then 4-bit codes. */
    private fun audio(blocks: Int, seed: Int) = ByteArray(blocks * 256) { i ->
        if (i % 256 < 4) 0 else ((i * 31 + seed) % 256).toByte()
    }

    private fun paired() = engine().pair("u1", "lib", 1)

    @Test
    fun pairBindsAndAuthenticates() {
        assertEquals("paired", paired())
        assertArrayEquals(card.cardId, engine.pairedCardId)
        val binding = store.binding(card.cardId)!!
        assertArrayEquals(card.secret, binding.bindSecret)
        assertArrayEquals(card.bindingId, binding.bindingId)
        // Pairing runs HELLO, BIND, AUTH, TIME_SYNC in that order.
        assertEquals(listOf(Op.HELLO, Op.BIND, Op.AUTH, Op.TIME_SYNC), card.ops)
        // Bound to this owner already: re-pairing authenticates without a new bind.
        card.ops.clear()
        assertEquals("paired", engine().pair("u1", "lib", 1))
        assertFalse(Op.BIND in card.ops)
        // Another owner, a card out of pairing mode, and something that is not a card.
        store.activeOwner = "u2"
        // The card still holds u1's secret, so u2 gets alreadyBound.
        assertEquals("alreadyBound", engine().pair("u2", "lib", 1))
        card.pairing = false
        assertEquals("notInPairingMode", engine().pair("u2", "lib", 1))
        // Delegates to card except readInfo, which no longer starts with MIRA.
        assertEquals("notACard", CardEngine(object : CardLink by card {
            override fun readInfo() = "NOPE...".toByteArray()
        }, store, SystemCrypto, clock, 2, 7).pair("u2", "lib", 1))
    }

    @Test
    fun wrongCardMacFailsAuth() {
        card.badMac = true
        assertEquals("authFailed", paired())
        // A session on the stored binding fails the same way and never lists segments.
        assertEquals("authFailed", engine().session())
        assertFalse(Op.LIST_SEGMENTS in card.ops)
    }

    @Test
    fun sessionTransfersVerifiesPromotesAndCommits() {
        paired()
        // Three 256-byte blocks, each four zero header bytes then a pattern varied by seed.
        val bytes = audio(3, 1)
        card.segments[1L] = bytes
        card.corruptFirst = true
        assertEquals("done", engine().session())
        // The corrupted first frame was asked for again, once.
        assertEquals(1, card.resends)
        assertEquals(listOf(1L), card.commits)
        // The draft id joins the card id, the 3 from HELLO, and segment 1.
        val draft = CardIdentity.draftId(card.cardId, 3, 1)
        assertTrue("saved $draft" in events)
        assertTrue("fw 10 true" in events)
        assertArrayEquals(bytes, store.originalFile(draft).readBytes())
        assertEquals(listOf(draft), store.originals())
        val audio = File(store.recordingsDir, draft)
        // Each 256-byte block decodes to 505 samples of 2 bytes: 3 × 505 × 2 = 3030 bytes.
        assertEquals(3 * 505 * 2L, audio.length())
        val journal = JSONObject(File(store.recordingsDir, "$draft.json").readText())
        assertEquals(draft, journal.getString("id"))
        assertEquals(audio.toURI().toString().replaceFirst("file:/", "file:///"), journal.getString("uri"))
        // Same boot as the time sync: start = phone time - (100_000 - 40_000).
        assertEquals("2023-11-14T22:12:20.000Z", journal.getJSONObject("context").getString("capturedAt"))
        assertFalse(journal.getJSONObject("card").getBoolean("timeUncertain"))
        // 1515 samples at 16 kHz: 94 ms after rounding down.
        assertEquals(3 * 505 * 1000L / 16000, journal.getLong("durationMs"))
        val entry = store.ledger().values.single()
        assertTrue(entry.committed)
        assertEquals(cardHex(card.cardId), entry.cardId)
        // Released by the app: the original goes, and so does the committed ledger entry.
        store.releaseOriginal(draft)
        assertEquals(emptyList<String>(), store.originals())
        assertTrue(store.ledger().isEmpty())
    }

    @Test
    fun hashMismatchPullsTwiceThenSetsAside() {
        paired()
        card.segments[1L] = audio(2, 2)
        // An all-zero digest never matches, so every pull fails verification.
        card.metaSha[1L] = ByteArray(32)
        assertEquals("done", engine().session())
        // Two pulls, then the segment is set aside uncommitted.
        assertEquals(2, card.ops.count { it == Op.XFER_START })
        assertTrue(card.commits.isEmpty())
        assertTrue("issue hashMismatch" in events)
        assertEquals(1, File(store.cardDir, "aside").list()!!.size)
        assertTrue(store.ledger().isEmpty())
    }

    @Test
    fun cardAbortsKeepWhatArrived() {
        paired()
        card.segments[1L] = audio(2, 3)
        card.abortTransfer = true
        assertEquals("done", engine().session())
        assertTrue(card.commits.isEmpty())
        val key = CardIdentity.segmentKey(card.cardId, 3, 1)
        // The first frame was flushed before the abort, so the next pull resumes after it.
        assertEquals(CardFrames.dataPayloadSize(card.mtu).toLong(), store.durableThrough(key))
        card.abortOta = true
        // Version 11 is newer than the card's 10, so the install starts and aborts at the first
        // chunk.
        engine().session(CardFirmware(11, 1, ByteArray(32), ByteArray(64), ByteArray(700)))
        assertTrue("result aborted" in events)
    }

    @Test
    fun firmwareInstallSendsTheImage() {
        paired()
        // Sent in 512-byte chunks: 512, 512 and 476.
        val image = ByteArray(1500) { (it * 7).toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(image)
        assertEquals("done", engine().session(CardFirmware(11, 1, sha, ByteArray(64), image)))
        assertArrayEquals(image, card.image.toByteArray())
        // The last progress event reports all 1500 bytes.
        assertTrue("ota 1500" in events)
        assertEquals("result installed", events.last())
        // Not newer than the card's firmware, or a card without the capability.
        engine().session(CardFirmware(10, 1, sha, ByteArray(64), image))
        assertEquals("result notNewer", events.last())
        card.minor = 1
        // With minor 1, even newer firmware gives unsupported.
        engine().session(CardFirmware(12, 1, sha, ByteArray(64), image))
        assertEquals("result unsupported", events.last())
    }

    @Test
    fun hashMismatchOnTheCardFailsTheInstall() {
        paired()
        val image = ByteArray(600) { it.toByte() }
        // The all-zero SHA makes the card end with status 7, reported as hashMismatch.
        engine().session(CardFirmware(11, 1, ByteArray(32), ByteArray(64), image))
        assertEquals("result hashMismatch", events.last())
    }

    @Test
    fun removeSyncsClosedSegmentsThenUnbinds() {
        paired()
        card.segments[1L] = audio(1, 4)
        card.segments[2L] = audio(1, 5)
        // Segment 2 is live, so only segment 1 is synced and committed.
        card.live += 2L
        // Status 13 refuses the unbind: pendingData, and the store keeps the binding.
        card.unbindStatus = 13
        assertEquals("pendingData", engine().remove(false))
        assertEquals(listOf(1L), card.commits)
        assertNotNull(store.binding(card.cardId))
        card.unbindStatus = 0
        // With status 0 the card unbinds, and both the store's binding and the card's secret go.
        assertEquals("removed", engine().remove(true))
        assertNull(store.binding(card.cardId))
        assertNull(card.secret)
        assertEquals("notBound", engine().session())
    }

    private fun ask(id: Int, question: ByteArray, crc: Long) {
        // Queued in later, so the question arrives only after the session's own replies.
        card.later += card.event(71, CardWriter().u16(id).u8(1).u32(16_000).u8(1).done())
        // The 256-byte question arrives as 80 bytes, then 176 with the last-frame flag added.
        card.later += card.data(id, 0, question.copyOfRange(0, 80), Ask.DATA_FLAG_QUESTION)
        card.later += card.data(id, 80, question.copyOfRange(80, question.size), Ask.DATA_FLAG_QUESTION or 1)
        // The closing event carries the question size and the CRC the phone checks.
        card.later += card.event(72, CardWriter().u16(id).u8(0).u32(question.size.toLong()).u32(1_000).u32(crc).done())
    }

    @Test
    fun askRoundTrip() {
        paired()
        val question = audio(1, 6)
        ask(4, question, CardCrc32.of(question))
        assertEquals("done", engine().session())
        // All 256 question bytes reached the listener.
        assertTrue("question 4 256" in events)
        assertEquals("Sunny, 21 degrees", answer())
        assertTrue("delivered 4 true" in events)
        // A question whose bytes do not match the card's CRC is answered with error 3.
        ask(5, question, CardCrc32.of(question) xor 1)
        engine().session()
        // The card gets error 3, and the listener hears no question.
        assertEquals(listOf(3), card.askErrors)
        assertFalse(events.any { it.startsWith("question 5") })
    }

    private fun answer() = String(card.answer.toByteArray())
}
