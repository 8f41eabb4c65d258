/*
 * Drives a card over a CardLink. pair binds a new card or re-authenticates a known one. session
 * and remove both go through open (info check, hello, binding recovery, mutual HMAC
 * authentication, time sync) and then work, which syncs segments. Each segment is pulled into
 * CardStore by a resumable windowed transfer, checked against the card's SHA-256, converted and
 * committed, while unsolicited events collected in pending decide when to relist, discard or
 * unbind. Every read goes through receive, which first writes queued ask frames and lets intercept
 * consume question traffic, so callers only see their own frames. reqId, pending, stopped, ask,
 * relist and timeSync persist across calls.
 */
package dev.bridebex.evo.card

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentLinkedQueue

/** True when the card speaks protocol minor 2 or later and advertises capability bit 0x4. */
fun updatable(hello: HelloResponse): Boolean =
    hello.chosenMinor >= 2 && hello.caps and Ota.CAPABILITY != 0L

class CardEngine(
    private val link: CardLink,
    private val store: CardStore,
    private val crypto: CardCrypto,
    private val clock: CardClock,
    private val platform: Int,
    private val appBuild: Int,
    private val listener: CardEngineListener? = null,
) {
    /**
     * Last request id handed out. nextReqId cycles it through 1..255, and responses are matched on
     * this id together with the opcode.
     */
    private var reqId = 0

    // Card time sync response and the phone time it was taken at
    private var timeSync: Pair<TimeSyncResponse, Long>? = null
    /**
     * Unsolicited events set aside while a request, transfer, install or idle wait is reading.
     * drainEvents handles them in arrival order.
     */
    private val pending = ArrayDeque<EvtFrame>()

    // Segments whose transfer the card aborted
    private val stopped = HashSet<Long>()

    /**
     * Gathers one question. Question data frames append to bytes strictly in order, and end is
     * filled by the card's end event. finishAsk completes the question only once both are present.
     */
    private class AskInFlight(val id: Int, val sampleRate: Long, val uiLang: Int) {
        var end: AskEnded? = null
        val bytes = ByteArrayOutputStream()
    }
    /**
     * At most one ask is tracked; a new start event replaces any unfinished one and drops its
     * bytes.
     */
    private var ask: AskInFlight? = null
    // Ask frames queued by callers, written out before each read
    private val askOutbox = ConcurrentLinkedQueue<Pair<Int, ByteArray>>()
    /**
     * Holds the ask id and phone time of the last question handed to the listener, and is cleared
     * when askAnswer or askError is queued for that id. Being volatile, alongside the concurrent
     * outbox, lets the ask methods run on a thread other than the one reading the link.
     */
    @Volatile private var awaitingReply: Pair<Int, Long>? = null
    // A reply is awaited for up to a minute after a question
    private fun askPending(): Boolean =
        awaitingReply?.let { clock.nowMs() - it.second < 60_000L } == true
    // Opcode 16 carries answer chunks; bit 0 of byte 6 marks the last one
    private fun lastAnswerChunk(frame: Pair<Int, ByteArray>) =
        frame.first == Op.ASK_ANSWER && frame.second.size > 6 &&
            (frame.second[6].toInt() and 1) != 0
    /**
     * Reads bytes 0 and 1 as a 16-bit id, low byte first. Every ask body built in CardFrames
     * starts with the ask id.
     */
    private fun askIdOf(payload: ByteArray) =
        (payload[0].toInt() and 0xff) or ((payload[1].toInt() and 0xff) shl 8)

    /**
     * Set by event 78 in drainEvents. work's next pass then makes segments the card aborted
     * eligible again and clears the flag.
     */
    private var offered = false
    /**
     * Runs block between a START diagnostic and a SUCCESS or FAIL one carrying the elapsed
     * milliseconds. resultError turns a returned value into an error code. A thrown exception is
     * reported through diagnosticError and rethrown unchanged.
     */
    private fun <T> diagnosed(
        stage: CardDiagnosticStage,
        resultError: (T) -> CardDiagnosticError? = { null },
        block: () -> T,
    ): T {
        val started = System.nanoTime()
        diagnostic(stage, CardDiagnosticOutcome.START)
        return try {
            val result = block()
            val error = resultError(result)
            diagnostic(
                stage,
                if (error == null) CardDiagnosticOutcome.SUCCESS else CardDiagnosticOutcome.FAIL,
                error,
                durationMs = (System.nanoTime() - started) / 1_000_000,
            )
            result
        } catch (e: Exception) {
            diagnostic(
                stage,
                CardDiagnosticOutcome.FAIL,
                diagnosticError(e),
                durationMs = (System.nanoTime() - started) / 1_000_000,
            )
            throw e
        }
    }

    /**
     * Reports one event to the listener. runCatching swallows anything the listener throws, so a
     * failing diagnostic listener cannot break the card exchange.
     */
    private fun diagnostic(
        stage: CardDiagnosticStage,
        outcome: CardDiagnosticOutcome,
        error: CardDiagnosticError? = null,
        durationMs: Long? = null,
        retryCount: Int? = null,
        byteCount: Long? = null,
        count: Int? = null,
    ) = runCatching {
        listener?.cardDiagnostic(
            CardDiagnostic(
                stage = stage,
                outcome = outcome,
                errorCode = error,
                durationMs = durationMs,
                retryCount = retryCount,
                byteCount = byteCount,
                count = count,
            ),
        )
    }

    /**
     * Maps an exception by type. Anything other than a link timeout, link closure or frame decode
     * error becomes OTHER.
     */
    private fun diagnosticError(error: Exception): CardDiagnosticError = when (error) {
        is LinkTimeout -> CardDiagnosticError.TIMEOUT
        is LinkClosed -> CardDiagnosticError.DEVICE_UNREACHABLE
        is CardFrameException -> CardDiagnosticError.DECODE_FAILED
        else -> CardDiagnosticError.OTHER
    }

    /**
     * Maps the result strings of pair and hello onto error codes. Success strings give null, and
     * unknown strings, including "error" and "pendingData", give OTHER.
     */
    internal fun resultError(result: String): CardDiagnosticError? = when (result) {
        "paired", "done", "removed" -> null
        "notACard", "updateApp", "updateCard", "unsupported" -> CardDiagnosticError.UNSUPPORTED
        "disconnected" -> CardDiagnosticError.DEVICE_UNREACHABLE
        "timeout" -> CardDiagnosticError.TIMEOUT
        "notInPairingMode" -> CardDiagnosticError.NOT_PAIRING
        "alreadyBound", "otherAccount" -> CardDiagnosticError.ALREADY_BOUND
        "notBound" -> CardDiagnosticError.CONFLICT
        "authFailed" -> CardDiagnosticError.AUTH_FAILED
        else -> CardDiagnosticError.OTHER
    }

    /**
     * Returns the next frame the caller must handle, or Timeout once timeoutMs of empty reads have
     * passed. Frames consumed by intercept do not reduce the remaining time, so ask traffic can
     * lengthen the wait. Example: timeoutMs 1000 while a reply is awaited gives four 250 ms reads,
     * each preceded by a flush of queued ask frames.
     */
    private fun receive(timeoutMs: Int): CardIncoming {
        var remaining = timeoutMs
        while (true) {
            // Everything queued since the last read goes out on this one
            flushAsk()
            // Poll often while a reply is awaited so queued frames go out promptly
            val slice = if (askPending()) minOf(remaining, 250) else remaining
            when (val incoming = link.next(slice)) {
                is CardIncoming.Timeout -> {
                    remaining -= slice
                    if (remaining <= 0) return incoming
                }
                else -> if (!intercept(incoming)) return incoming
            }
        }
    }

    // False when the caller must see the frame, true when it was ours
    private fun intercept(incoming: CardIncoming): Boolean = when (incoming) {
        is CardIncoming.Data -> {
            // Only data frames flagged as question audio are taken; transfer data passes through
            // untouched.
            if (!CardFrames.isQuestionData(incoming.frame)) {
                false
            } else {
                val frame = DataFrame.parse(incoming.frame)
                val ask = ask
                // A chunk is kept only if it belongs to the ask in flight, starts exactly at the
                // number of bytes gathered so far and is not empty. Duplicates and frames past a
                // gap are dropped, but the frame is still consumed.
                if (frame != null && ask != null && frame.xferId == ask.id &&
                    frame.offset == ask.bytes.size().toLong() && frame.payload.isNotEmpty()
                ) {
                    ask.bytes.write(frame.payload)
                    // The end event can arrive before the last chunk, so each appended chunk tries
                    // to complete the ask again.
                    finishAsk()
                }
                true
            }
        }
        is CardIncoming.Evt -> {
            val evt = CardFrames.evt(incoming.frame)
            when (evt.opcode) {
                // The card's receipt for a final answer chunk
                144 -> {
                    // answerReceipts maps the request id back to the ask id. Status 0 reports the
                    // answer delivered; any other status reports it as not delivered.
                    answerReceipts.remove(evt.reqId)?.let { listener?.cardAskDelivered(it, evt.status == 0) }
                    true
                }
                71 -> {
                    val parsed = AskStarted(evt.payload)
                    // Replaces any unfinished ask without reporting it.
                    ask = AskInFlight(parsed.askId, parsed.sampleRate, parsed.uiLang)
                    true
                }
                72 -> {
                    val parsed = AskEnded(evt.payload)
                    val ask = ask
                    // An end for the ask in flight completes it. An end for any other id is
                    // ignored unless it is a cancellation.
                    if (ask != null && ask.id == parsed.askId) {
                        ask.end = parsed
                        finishAsk()
                    } else if (parsed.reason == Ask.END_CANCELLED) {
                        // A cancelled ask that is not in flight here still goes to the caller
                        listener?.cardAskCancelled(parsed.askId)
                    }
                    true
                }
                // These opcodes are consumed silently and reach neither callers nor pending.
                143, 145 -> true
                else -> false
            }
        }
        else -> false
    }

    /**
     * A cancellation ends the ask at once, whatever bytes have arrived. Otherwise the ask
     * completes only after the end event has arrived and at least totalBytes have been gathered.
     */
    private fun finishAsk() {
        val ask = ask ?: return
        val end = ask.end ?: return
        if (end.reason == Ask.END_CANCELLED) {
            this@CardEngine.ask = null
            listener?.cardAskCancelled(ask.id)
            return
        }
        if (ask.bytes.size() < end.totalBytes) return // bytes are still in flight
        this@CardEngine.ask = null
        val bytes = ask.bytes.toByteArray()
        // More bytes than totalBytes, or a CRC mismatch, replies ERROR_FAILED. No bytes at all
        // replies ERROR_NOT_HEARD. The error frame goes out on the next flushAsk.
        if (bytes.size.toLong() != end.totalBytes || CardCrc32.of(bytes) != end.crc || bytes.isEmpty()) {
            askError(ask.id, if (bytes.isEmpty()) Ask.ERROR_NOT_HEARD else Ask.ERROR_FAILED)
            return
        }
        // The question goes to the caller; a reply is now awaited
        awaitingReply = ask.id to clock.nowMs()
        listener?.cardQuestion(CardQuestion(ask.id, bytes, ask.sampleRate, end.durationMs, ask.uiLang))
    }

    // Reports every answer the card has not confirmed as undelivered
    private fun undeliveredAsks() {
        // Each call is wrapped, so one failing callback cannot stop the rest of the report.
        answerReceipts.values.forEach { runCatching { listener?.cardAskDelivered(it, false) } }
        answerReceipts.clear()
        // Frames still in the outbox were never written. Only their final answer chunks are
        // reported, so each answer is reported once.
        askOutbox.forEach {
            if (lastAnswerChunk(it)) runCatching { listener?.cardAskDelivered(askIdOf(it.second), false) }
        }
    }

    // Ask ids of final answer chunks awaiting the card's receipt, keyed by request id
    private val answerReceipts = HashMap<Int, Int>()

    /**
     * Queues a status frame carrying the heard text, cut to Ask.HEARD_MAX_BYTES on a code point
     * boundary.
     */
    fun askHeard(askId: Int, text: String) {
        askOutbox.add(Op.ASK_STATUS to CardFrames.askStatus(askId, Ask.STAGE_HEARD, text))
    }

    /**
     * Sends empty text and leaves awaitingReply set, so reads keep polling in short slices.
     */
    fun askThinking(askId: Int) {
        askOutbox.add(Op.ASK_STATUS to CardFrames.askStatus(askId, Ask.STAGE_THINKING, ""))
    }

    /**
     * Queues the answer's chunks in order, sized from link.mtu. It then stops awaiting a reply
     * only if this ask is the one awaited.
     */
    fun askAnswer(askId: Int, text: String) {
        CardFrames.askAnswer(askId, text, link.mtu).forEach { askOutbox.add(Op.ASK_ANSWER to it) }
        if (awaitingReply?.first == askId) awaitingReply = null
    }

    /**
     * finishAsk also calls this for a failed question, before awaitingReply is set, so an older
     * awaited ask keeps its entry.
     */
    fun askError(askId: Int, code: Int) {
        askOutbox.add(Op.ASK_ERROR to CardFrames.askError(askId, code))
        if (awaitingReply?.first == askId) awaitingReply = null
    }

    // Writes queued ask frames, remembering which request carries each final answer chunk
    private fun flushAsk() {
        // Each queued frame gets a fresh request id at write time. Final answer chunks are
        // recorded against that id so the receipt event can be matched to the ask.
        while (true) {
            val queued = askOutbox.poll() ?: return
            val id = nextReqId()
            if (lastAnswerChunk(queued)) answerReceipts[id] = askIdOf(queued.second)
            link.writeCmd(CardFrames.cmd(queued.first, id, queued.second))
        }
    }

    /**
     * Returns "paired" or a reason string. An exception has already been reported by the VALIDATE
     * diagnostic before it is turned into disconnected, timeout or error here.
     */
    fun pair(ownerUserId: String, libraryId: String, uiLang: Int): String = try {
        diagnosed(CardDiagnosticStage.VALIDATE, ::resultError) {
            doPair(ownerUserId, libraryId, uiLang)
        }
    } catch (e: Exception) {
        failure(e)
    }

    /**
     * Checks the card info and exchanges hello. If the card is already bound, it re-authenticates
     * with the stored binding; otherwise it creates a new binding with BIND and authenticates with
     * that.
     */
    private fun doPair(ownerUserId: String, libraryId: String, uiLang: Int): String {
        val info = CardInfo.parse(link.readInfo()) ?: return "notACard"
        // Any verdict other than "ok" is returned as the result string as it stands.
        if (info.verdict != "ok") return info.verdict
        if (!info.pairingMode) return "notInPairingMode"
        val phoneNonce = crypto.random(16)
        val hello = when (val h = hello(phoneNonce)) {
            is HelloResponse -> h
            else -> return h as String
        }
        if (hello.bound) {
            val stored = store.binding(hello.cardId)
            // A bound card is accepted only if the store holds a binding for it with the same
            // owner and the same binding id the card reports.
            if (stored == null || stored.ownerUserId != ownerUserId || !cardBytesEqual(stored.bindingId, hello.bindingId)) {
                return "alreadyBound"
            }
            if (!auth(stored, hello, phoneNonce)) return "authFailed"
            syncTime(hello.cardId)
            pairedCardId = hello.cardId
            pairedSeqEpoch = hello.seqEpoch
            return "paired"
        }
        // The secret goes to the card in the BIND payload and is kept in the store. Both sides
        // derive the authentication MACs from it.
        val bindingId = crypto.random(16)
        val secret = crypto.random(32)
        val bound = request(Op.BIND, CardFrames.bind(bindingId, secret, uiLang))
        // Statuses 10 and 15 give the same strings as the earlier checks; any other non-zero
        // status gives "error".
        when (bound.status) {
            10 -> return "notInPairingMode"
            15 -> return "alreadyBound"
            0 -> Unit
            else -> return "error"
        }
        val binding = CardBinding(hello.cardId, bindingId, secret, ownerUserId, libraryId)
        // Saved before auth, so a binding the card accepted is kept even if authentication then
        // fails.
        store.saveBinding(binding)
        if (!auth(binding, hello, phoneNonce)) return "authFailed"
        syncTime(hello.cardId)
        pairedCardId = hello.cardId
        pairedSeqEpoch = hello.seqEpoch
        return "paired"
    }

    // Card id and seq epoch of the last successful pair()
    var pairedCardId: ByteArray? = null
        private set
    var pairedSeqEpoch = 0L
        private set

    /**
     * Opens an authenticated session and runs work until the card disconnects, unbinds or an
     * exception ends it. firmware, if given, is offered once every listed segment has been synced.
     */
    fun session(firmware: CardFirmware? = null): String = try {
        val open = open()
        if (open.stop != null) {
            open.stop
        } else {
            // open sets both hello and binding whenever stop is null.
            work(open.hello!!, open.binding!!, closedOnly = false, firmware = firmware)
        }
    } catch (e: Exception) {
        failure(e)
    } finally {
        // Runs on success, failure and early stop alike, so the listener learns which answers the
        // card never confirmed.
        undeliveredAsks()
    }

    // Set when a card event means the segment list must be fetched again
    private var relist = false

    /**
     * Unbinds the card. Without force, every closed segment is synced and committed first, and
     * UNBIND is sent only if that returns "done". With force the sync is skipped and flag 1 is
     * sent.
     */
    fun remove(force: Boolean): String { return try {
        val open = open()
        if (open.stop != null) {
            open.stop
        } else {
            val hello = open.hello!!
            if (!force) {
                val settled = work(hello, open.binding!!, closedOnly = true)
                if (settled != "done") return settled
            }
            when (request(Op.UNBIND, byteArrayOf(if (force) 1 else 0)).status) {
                0 -> {
                    store.forgetBinding(hello.cardId)
                    "removed"
                }
                // Status 13 returns "pendingData" and keeps the stored binding.
                13 -> "pendingData"
                else -> "error"
            }
        }
    } catch (e: Exception) {
        failure(e)
    } }

    /**
     * Only link closure and link timeout get their own result strings.
     */
    private fun failure(e: Exception) = when (e) {
        is LinkClosed -> "disconnected"
        is LinkTimeout -> "timeout"
        else -> "error"
    }

    /**
     * Either stop holds the reason to end early, or hello and binding are both set.
     */
    private class Opened(val hello: HelloResponse?, val binding: CardBinding?, val stop: String?)

    /**
     * Runs the opening steps shared by session and remove: info check, hello, binding recovery,
     * mutual authentication and time sync. It then reports the firmware version and whether the
     * card can be updated.
     */
    private fun open(): Opened {
        val info = CardInfo.parse(link.readInfo()) ?: return Opened(null, null, "notACard")
        if (info.verdict != "ok") return Opened(null, null, info.verdict)
        val phoneNonce = crypto.random(16)
        val hello = when (val h = hello(phoneNonce)) {
            is HelloResponse -> h
            else -> return Opened(null, null, h as String)
        }
        val stored = store.binding(hello.cardId)
        diagnostic(CardDiagnosticStage.RECOVER_BINDING, CardDiagnosticOutcome.START)
        /**
         * An unbound card outside pairing mode, or one with no stored binding, gives notBound. A
         * stored binding is used when the card is unbound in pairing mode or reports the same
         * binding id. A bound card with no stored binding or a different id gives otherAccount.
         */
        val binding = when {
            // An unbound card is recovered only in pairing mode with a stored binding
            !hello.bound && (!info.pairingMode || stored == null) -> {
                diagnostic(
                    CardDiagnosticStage.RECOVER_BINDING,
                    CardDiagnosticOutcome.FAIL,
                    CardDiagnosticError.CONFLICT,
                )
                return Opened(null, null, "notBound")
            }
            stored != null && (!hello.bound || cardBytesEqual(stored.bindingId, hello.bindingId)) -> {
                diagnostic(CardDiagnosticStage.RECOVER_BINDING, CardDiagnosticOutcome.SUCCESS)
                stored
            }
            else -> {
                diagnostic(
                    CardDiagnosticStage.RECOVER_BINDING,
                    CardDiagnosticOutcome.FAIL,
                    CardDiagnosticError.ALREADY_BOUND,
                )
                return Opened(null, null, "otherAccount")
            }
        }
        if (!auth(binding, hello, phoneNonce)) return Opened(null, null, "authFailed")
        syncTime(hello.cardId)
        listener?.cardFirmware(hello.fwVer, updatable(hello))
        return Opened(hello, binding, null)
    }

    /**
     * Returns a HelloResponse on success, or else a result string. Status 11 gives updateApp, a
     * card that chose a major other than 1 gives updateCard, and any other status gives error.
     */
    private fun hello(phoneNonce: ByteArray): Any = diagnosed(
        stage = CardDiagnosticStage.HELLO,
        resultError = { result -> if (result is HelloResponse) null else resultError(result as String) },
    ) {
        // Following the parameter order of CardFrames.hello, the phone offers major 1, minor 4 and
        // minimum major 1.
        val response = request(
            Op.HELLO,
            CardFrames.hello(
                1,
                4,
                1,
                platform,
                phoneNonce,
                appBuild,
            ),
        )
        when (response.status) {
            11 -> "updateApp"
            0 -> HelloResponse(response.payload).takeIf { it.chosenMajor == 1 }
                ?: "updateCard"
            else -> "error"
        }
    }

    /**
     * Performs mutual HMAC-SHA256 with the bind secret. The phone sends a MAC over its label, the
     * card id, the card nonce and the phone nonce. The card must answer with a MAC over its own
     * label, the card id and the two nonces in the opposite order.
     */
    private fun auth(
        binding: CardBinding,
        hello: HelloResponse,
        phoneNonce: ByteArray,
    ): Boolean = diagnosed(CardDiagnosticStage.AUTHENTICATE, { success -> if (success) null else CardDiagnosticError.AUTH_FAILED }) {
        val phoneMac = crypto.hmacSha256(
            binding.bindSecret,
            CardProto.AUTH_LABEL_PHONE + hello.cardId + hello.cardNonce + phoneNonce,
        )
        val response = request(Op.AUTH, phoneMac)
        // A rejected MAC returns false rather than throwing, so the caller reports authFailed.
        if (response.status != 0) false
        else {
            val expected = crypto.hmacSha256(
                binding.bindSecret,
                CardProto.AUTH_LABEL_CARD + hello.cardId + phoneNonce + hello.cardNonce,
            )
            // Only the first 32 bytes of the response payload are compared.
            cardBytesEqual(CardReader(response.payload).bytes(32), expected)
        }
    }

    /**
     * phoneNow is read before the request, so timeSync ties the card's reply to the phone time at
     * which the exchange began. A non-zero status throws and ends pair or open.
     */
    private fun syncTime(cardId: ByteArray) {
        val phoneNow = clock.nowMs()
        val response = request(Op.TIME_SYNC, CardFrames.timeSync(phoneNow, clock.tzOffsetMin()))
        if (response.status != 0) throw UnexpectedStatus(response.status)
        val sync = TimeSyncResponse(response.payload)
        timeSync = sync to phoneNow
        store.recordTimeSync(cardId, sync, phoneNow)
    }

    private fun work(
        hello: HelloResponse,
        binding: CardBinding,
        closedOnly: Boolean,
        firmware: CardFirmware? = null,
    ): String {
        // Segment numbers handled during this call. Each is tried at most once, unless event 78
        // releases the ones the card aborted.
        val synced = HashSet<Long>()
        var offering = firmware
        while (true) {
            // After an offer, segments the card aborted become eligible again
            if (offered) {
                synced.removeAll(stopped)
                stopped.clear()
                offered = false
            }
            // Cleared before listing, so only events drained after this point can ask for another
            // pass.
            relist = false
            val all = listAll()
            // Live segments (state 1) come first, then the rest by ascending segNo. remove's
            // closedOnly pass leaves live segments out.
            val segments = all
                .filter { it.segNo !in synced }
                .filter { !(closedOnly && it.state == 1) }
                .sortedWith(compareBy({ if (it.state == 1) 0 else 1 }, { it.segNo }))
            // Uses the full list, synced segments included, so only segments absent from the card
            // count as committed.
            confirmFreed(hello, all)
            for ((index, entry) in segments.withIndex()) {
                listener?.cardProgress(index, segments.size)
                // Marked before syncing, so a segment that fails or is skipped is not tried again
                // in this call.
                synced.add(entry.segNo)
                syncSegment(hello, binding, entry)?.let { return it }
            }
            if (segments.isNotEmpty()) listener?.cardProgress(segments.size, segments.size)
            // remove's pass ends here without draining events or offering firmware.
            if (closedOnly) return "done"
            // Card events gathered during the transfers decide the next step
            drainEvents(hello)?.let { return it }
            if (relist) continue
            // Firmware is offered once per call: offering is cleared whatever install returns, and
            // "installed" ends the session as done.
            val pendingFirmware = offering
            if (pendingFirmware != null) {
                val status = install(hello, pendingFirmware)
                offering = null
                listener?.cardUpdateResult(status)
                if (status == "installed") return "done"
                drainEvents(hello)?.let { return it }
                if (relist) continue
            }
            // Nothing left to sync: wait for the card, polling while a reply is awaited
            var event: CardIncoming
            // While a reply is awaited, reads in 250 ms slices so askAnswer frames are flushed
            // promptly. Without a pending reply, 30 s of silence falls through to another listing
            // pass.
            do {
                event = receive(if (askPending()) 250 else 30_000)
            } while (event is CardIncoming.Timeout && askPending())
            when (event) {
                is CardIncoming.Closed -> return "done"
                is CardIncoming.Evt -> pending.addLast(CardFrames.evt(event.frame))
                else -> Unit
            }
            drainEvents(hello)?.let { return it }
        }
    }

    /**
     * Fetches the whole segment list page by page and reports LIST_RECORDINGS with the entry
     * count. Page size follows link.mtu, and each next page starts after the last segNo received.
     */
    private fun listAll(): List<SegmentEntry> {
        val started = System.nanoTime()
        diagnostic(CardDiagnosticStage.LIST_RECORDINGS, CardDiagnosticOutcome.START)
        return try {
            val entries = ArrayList<SegmentEntry>()
            var fromSegNo = 0L
            while (true) {
                val page = request(
                    Op.LIST_SEGMENTS,
                    CardFrames.list(fromSegNo, CardFrames.listPageSize(link.mtu)),
                )
                if (page.status != 0) throw UnexpectedStatus(page.status)
                val parsed = SegmentPage(page.payload)
                entries += parsed.entries
                // An empty page ends the loop even if more is set; otherwise fromSegNo would not
                // move and the same page would be requested again.
                if (!parsed.more || parsed.entries.isEmpty()) break
                fromSegNo = parsed.entries.last().segNo
            }
            diagnostic(
                CardDiagnosticStage.LIST_RECORDINGS,
                CardDiagnosticOutcome.SUCCESS,
                durationMs = (System.nanoTime() - started) / 1_000_000,
                count = entries.size,
            )
            entries
        } catch (e: Exception) {
            diagnostic(
                CardDiagnosticStage.LIST_RECORDINGS,
                CardDiagnosticOutcome.FAIL,
                diagnosticError(e),
                durationMs = (System.nanoTime() - started) / 1_000_000,
            )
            throw e
        }
    }

    // Unconfirmed segments the card no longer lists count as committed
    private fun confirmFreed(hello: HelloResponse, segments: List<SegmentEntry>) {
        val listed = segments.mapTo(HashSet()) { it.segNo }
        // Only keys still unconfirmed for this card and seq epoch are checked.
        for ((key, segNo) in store.unconfirmed(hello.cardId, hello.seqEpoch)) {
            if (segNo !in listed) store.committed(key)
        }
    }

    /**
     * Syncs one segment end to end and returns null to move on. Gone, aborted, bad metadata, hash
     * mismatch and failed conversion are handled here; statuses outside the handled ones throw.
     */
    private fun syncSegment(
        hello: HelloResponse,
        binding: CardBinding,
        segment: SegmentEntry,
    ): String? {
        val key = CardIdentity.segmentKey(hello.cardId, hello.seqEpoch, segment.segNo)
        if (segment.state == 1) {
            // A live segment resumes from what the store holds durably
            val resumeAt = store.durableThrough(key)
            // A COMPLETE live transfer still goes through the metadata and hash checks below.
            when (transfer(segment.segNo, key, resumeAt, followLive = true)) {
                TransferEnd.COMPLETE -> Unit // verify like any other
                TransferEnd.GONE -> { store.discard(key); return null }
                TransferEnd.ABORTED -> { stopped.add(segment.segNo); return null }
                TransferEnd.UNAVAILABLE -> { listener?.cardIssue("offsetUnavailable", key); return null }
            }
        }
        val meta = request(Op.GET_SEG_META, CardFrames.segNo(segment.segNo))
        // Status 14 skips the segment for now, and status 6 drops the local bytes; any other
        // non-zero status throws out of the session.
        when (meta.status) {
            0 -> Unit
            14 -> return null
            6 -> { store.discard(key); return null }
            else -> throw UnexpectedStatus(meta.status)
        }
        val parsed = SegmentMeta(meta.payload)
        val total = parsed.totalBytes
        val sha256 = parsed.sha256
        // Without a total and a digest the segment cannot be verified, so it is skipped and
        // reported.
        if (total == null || sha256 == null) {
            listener?.cardIssue("badMeta", key)
            return null
        }
        // Already downloaded and verified: only the commit remains
        store.verified(key)?.let { (storedSha, storedTotal) ->
            if (storedTotal == total && cardBytesEqual(storedSha, sha256)) {
                return commit(segment.segNo, key, total, sha256)
            }
        }
        // Makes two attempts. The first hash mismatch discards local data and pulls everything
        // again; the second sets the data aside and reports hashMismatch.
        repeat(2) {
            var resumeAt = store.durableThrough(key)
            // Holding more bytes than the card's total means the local copy is not a prefix of the
            // segment, so it restarts from zero.
            if (resumeAt > total) {
                store.discard(key)
                resumeAt = 0
            }
            // Local data that is already complete skips the transfer and goes straight to the
            // digest check.
            if (resumeAt < total) {
                when (transfer(segment.segNo, key, resumeAt, followLive = false)) {
                    TransferEnd.COMPLETE -> Unit
                    TransferEnd.GONE -> { store.discard(key); return null }
                    TransferEnd.ABORTED -> { stopped.add(segment.segNo); return null }
                    TransferEnd.UNAVAILABLE -> { listener?.cardIssue("offsetUnavailable", key); return null }
                }
            }
            val (calcSha, calcLen) = store.digest(key)
            if (calcLen != total || !cardBytesEqual(calcSha, sha256)) {
                if (it == 0) {
                    store.discard(key)
                    return@repeat // one full re-pull before believing the mismatch
                }
                store.setAside(key)
                listener?.cardIssue("hashMismatch", key)
                return null
            }
            // A throw below leaves nothing committed, so it stays retryable
            try {
                store.promote(importOf(hello, key, segment, binding, parsed, total, sha256))
            } catch (e: Exception) {
                listener?.cardIssue("convertFailed", key)
                return null
            }
            listener?.cardSegmentSaved(CardIdentity.draftId(hello.cardId, hello.seqEpoch, segment.segNo))
            return commit(segment.segNo, key, total, sha256)
        }
        return null
    }

    /**
     * Asks the card to commit against the length and digest. Status 0 or 6 marks the key
     * committed, 7 is reported, and any other status leaves it unconfirmed for a later pass. It
     * returns null in every case.
     */
    private fun commit(segNo: Long, key: String, total: Long, sha256: ByteArray): String? {
        val result = request(Op.SEG_COMMIT, CardFrames.commit(segNo, total, sha256))
        when (result.status) {
            // Committed, or the card no longer has the segment: either way it is done
            0, 6 -> store.committed(key)
            7 -> listener?.cardIssue("cardHashMismatch", key)
            else -> Unit
        }
        return null
    }

    /**
     * Duration prefers the metadata over the list entry, and codec falls back to CardCodec(). part
     * is null without a session id and 0 when the session has no part.
     */
    private fun importOf(
        hello: HelloResponse,
        key: String,
        segment: SegmentEntry,
        binding: CardBinding,
        meta: SegmentMeta,
        total: Long,
        sha256: ByteArray,
    ): SegmentImport {
        val (startTime, fromPhone) = startTime(meta)
        return SegmentImport(
            key = key,
            draftId = CardIdentity.draftId(hello.cardId, hello.seqEpoch, segment.segNo),
            segNo = segment.segNo,
            ownerUserId = binding.ownerUserId,
            libraryId = binding.libraryId,
            totalBytes = total,
            sha256 = sha256,
            durationMs = meta.durationMs ?: segment.durationMs,
            startedAtMs = startTime,
            timeUncertain = fromPhone,
            codec = meta.codec ?: CardCodec(),
            sessionId = meta.sessionId,
            part = meta.sessionId?.let { meta.part ?: 0 },
        )
    }

    // Start time from the card's clocks; true when only the phone's clock was left
    private fun startTime(meta: SegmentMeta): Pair<Long, Boolean> {
        val sync = timeSync
        val mono = meta.startMonoMs
        // The unsigned comparison rejects a start later than the sync point, which would give a
        // negative delta.
        if (sync != null && meta.startBootId != null && meta.startBootId == sync.first.bootId &&
            mono != null && mono.toULong() <= sync.first.cardMonoMs.toULong()
        ) {
            // Same boot, so the monotonic delta is real elapsed time
            val delta = sync.first.cardMonoMs - mono
            // Example: synced at phone time 1,000,000 with card mono 50,000, a segment that
            // started at mono 20,000 on the same boot gives 1,000,000 − 30,000 = 970,000.
            return (sync.second - delta) to false
        }
        val rtc = meta.startRtcUnixMs
        // The card's RTC is used only when it is non-zero and clock quality is positive; otherwise
        // the phone's current time is used and marked uncertain.
        if (rtc != null && rtc != 0L && (meta.clockQuality ?: 0) > 0) return rtc to false
        return clock.nowMs() to true
    }

    /**
     * Transfer results that leave the session running; link failures are thrown instead.
     */
    private enum class TransferEnd { COMPLETE, GONE, ABORTED, UNAVAILABLE }

    /**
     * Counters shared with transferInner, so the diagnostics can report them even when it throws.
     */
    private class TransferDiagnostics(
        var bytes: Long = 0,
        var acknowledgements: Int = 0,
        var retries: Int = 0,
    )

    /**
     * Wraps transferInner in TRANSFER diagnostics, and adds an ACKNOWLEDGE summary only when at
     * least one ack was written. GONE maps to NOT_FOUND, ABORTED to CANCELLED and UNAVAILABLE to
     * CONFLICT.
     */
    private fun transfer(segNo: Long, key: String, resumeAt: Long, followLive: Boolean): TransferEnd {
        val stats = TransferDiagnostics()
        val started = System.nanoTime()
        diagnostic(CardDiagnosticStage.TRANSFER, CardDiagnosticOutcome.START)
        return try {
            val result = transferInner(segNo, key, resumeAt, followLive, stats)
            val error = when (result) {
                TransferEnd.COMPLETE -> null
                TransferEnd.GONE -> CardDiagnosticError.NOT_FOUND
                TransferEnd.ABORTED -> CardDiagnosticError.CANCELLED
                else -> CardDiagnosticError.CONFLICT
            }
            diagnostic(
                CardDiagnosticStage.TRANSFER,
                if (error == null) CardDiagnosticOutcome.SUCCESS else CardDiagnosticOutcome.FAIL,
                error,
                durationMs = (System.nanoTime() - started) / 1_000_000,
                retryCount = stats.retries,
                byteCount = stats.bytes,
            )
            if (stats.acknowledgements > 0) {
                diagnostic(
                    CardDiagnosticStage.ACKNOWLEDGE,
                    if (error == null) CardDiagnosticOutcome.SUCCESS else CardDiagnosticOutcome.FAIL,
                    error,
                    retryCount = stats.retries,
                    byteCount = stats.bytes,
                    count = stats.acknowledgements,
                )
            }
            result
        } catch (e: Exception) {
            val error = diagnosticError(e)
            diagnostic(
                CardDiagnosticStage.TRANSFER,
                CardDiagnosticOutcome.FAIL,
                error,
                durationMs = (System.nanoTime() - started) / 1_000_000,
                retryCount = stats.retries,
                byteCount = stats.bytes,
            )
            if (stats.acknowledgements > 0) {
                diagnostic(
                    CardDiagnosticStage.ACKNOWLEDGE,
                    CardDiagnosticOutcome.FAIL,
                    error,
                    retryCount = stats.retries,
                    byteCount = stats.bytes,
                    count = stats.acknowledgements,
                )
            }
            throw e
        }
    }

    /**
     * Streams one segment into the store from resumeAt. received is the next offset expected,
     * flushed the offset made durable and acked the offset last reported. Each ack carries
     * received, flushed and an 8,192 window.
     */
    private fun transferInner(
        segNo: Long,
        key: String,
        resumeAt: Long,
        followLive: Boolean,
        stats: TransferDiagnostics,
    ): TransferEnd {
        val started = request(
            Op.XFER_START,
            CardFrames.xferStart(segNo, resumeAt, 8_192, followLive),
        )
        // Statuses 8 and 6 end the transfer without an exception; any other non-zero status
        // throws.
        when (started.status) {
            0 -> Unit
            8 -> return TransferEnd.UNAVAILABLE
            6 -> return TransferEnd.GONE
            else -> throw UnexpectedStatus(started.status)
        }
        val xferId = XferStarted(started.payload).xferId
        var received = resumeAt
        var flushed = resumeAt
        var acked = resumeAt
        var lastFlushAt = clock.nowMs()
        // Offset of the last resend request, so each gap is asked for once
        var askedAt = -1L
        // Unflushed bytes are flushed after 1 s without a flush for a live segment, or 2 s for a
        // closed one.
        val maxStall = if (followLive) 1_000L else 2_000L
        var timeouts = 0

        fun ack(resend: Boolean) {
            // The ACKNOWLEDGE start is reported only before the first ack of this transfer.
            if (stats.acknowledgements == 0) diagnostic(CardDiagnosticStage.ACKNOWLEDGE, CardDiagnosticOutcome.START)
            if (resend) {
                stats.retries++
                diagnostic(
                    CardDiagnosticStage.TRANSFER,
                    CardDiagnosticOutcome.RETRY,
                    retryCount = stats.retries,
                    byteCount = stats.bytes,
                )
            }
            stats.acknowledgements++
            link.writeAck(CardFrames.ack(resend, xferId, received, flushed, 8_192))
        }
        fun askResend() {
            if (askedAt == received) return
            askedAt = received
            ack(true)
        }
        // Makes everything received durable before acknowledging, so the durable offset in the ack
        // never runs ahead of the store.
        fun flush() {
            store.flush(key, received)
            flushed = received
            lastFlushAt = clock.nowMs()
            ack(false)
            acked = received
        }

        while (true) {
            when (val incoming = receive(1_000)) {
                is CardIncoming.Closed -> throw LinkClosed()
                is CardIncoming.Timeout -> {
                    // Each silent second flushes pending bytes and asks for a resend from
                    // received. Ten in a row without new bytes throw LinkTimeout. Setting askedAt
                    // stops a gap frame arriving right after from sending a second resend.
                    if (received > flushed) flush()
                    if (++timeouts >= 10) throw LinkTimeout()
                    askedAt = received
                    ack(true)
                }
                is CardIncoming.Data -> {
                    // An unreadable frame asks for a resend from the current offset
                    val frame = DataFrame.parse(incoming.frame)
                    if (frame == null) {
                        askResend()
                        continue
                    }
                    if (frame.xferId != xferId) continue // frames of another transfer are ignored
                    // A frame past received leaves a gap, so a resend from received is requested
                    // once per gap offset.
                    if (frame.offset > received) {
                        askResend()
                        continue
                    }
                    // Overlapping frames write only their new tail. Example: with received at 120,
                    // a 50-byte frame at offset 100 writes bytes 20..49 and moves received to 150.
                    // A frame ending at or before 120 writes nothing.
                    val end = frame.offset + frame.payload.size
                    if (end > received) {
                        store.write(key, received, frame.payload.copyOfRange((received - frame.offset).toInt(), frame.payload.size))
                        received = end
                        stats.bytes = received - resumeAt
                        timeouts = 0
                    }
                    val complete = frame.final && end == received
                    // A flush happens on completion, after 16,384 unflushed bytes or after
                    // maxStall. Otherwise a plain ack goes out after every 2,048 unacked bytes.
                    val flushDue = complete || received - flushed >= 16_384 ||
                        (received > flushed && clock.nowMs() - lastFlushAt >= maxStall)
                    if (flushDue) flush() else if (received - acked >= 2_048) {
                        ack(false)
                        acked = received
                    }
                    if (complete) return TransferEnd.COMPLETE
                }
                is CardIncoming.Evt -> {
                    val evt = CardFrames.evt(incoming.frame)
                    // Event 68 for this segment ends the transfer as GONE. Event 70 for this
                    // transfer flushes and ends it as ABORTED. Other unsolicited events wait in
                    // pending.
                    if (evt.isUnsolicited) {
                        if (evt.opcode == 68 && CardReader(evt.payload).u32() == segNo) return TransferEnd.GONE
                        if (evt.opcode == 70 && CardReader(evt.payload).u16() == xferId) {
                            if (received > flushed) flush()
                            return TransferEnd.ABORTED
                        }
                        pending += evt
                    }
                }
            }
        }
    }

    /**
     * Offers firmware only to an updatable card and only for a higher version. It streams the
     * image through a sliding window that the card advances with progress events, then finishes
     * with OTA_END, and returns the result string passed to cardUpdateResult.
     */
    private fun install(hello: HelloResponse, firmware: CardFirmware): String {
        if (!updatable(hello)) return "unsupported"
        if (firmware.fwVer <= hello.fwVer) return "notNewer"
        val image = firmware.image
        val begun = request(
            Op.OTA_BEGIN,
            OtaFrames.begin(firmware.fwVer, image.size, firmware.hwRev, firmware.sha256, firmware.signature),
        )
        when (begun.status) {
            0 -> Unit
            1 -> return "unsupported"
            17 -> return "lowBattery"
            18 -> return "badSignature"
            19 -> return "notNewer"
            5 -> return "busy"
            else -> return "error"
        }
        val session = OtaBegun(begun.payload)
        val total = image.size
        val window = session.windowBytes
        val chunk = OtaFrames.chunkSize(link.mtu)
        // Resume where the card's install left off
        val resumeAt = session.resumeFrom.coerceAtMost(total.toLong()).toInt()
        listener?.cardUpdateProgress(resumeAt, total)
        var sent = resumeAt
        var offset = resumeAt
        var stalls = 0
        while (offset < total) {
            // Send up to a full window, then wait for the card
            while (sent < total && sent - offset < window) {
                // Example: offset 0, window 1,000, chunk 240 and total 5,000 send chunks ending at
                // 240, 480, 720, 960 and 1,000, then wait for progress.
                val end = minOf(total, offset + window, sent + chunk)
                link.writeAck(OtaFrames.data(session.otaId, sent, image, sent, end))
                sent = end
            }
            when (val incoming = receive(5_000)) {
                is CardIncoming.Closed -> throw LinkClosed()
                is CardIncoming.Timeout -> {
                    // Five silent seconds rewind sent to offset, so the whole window goes out
                    // again. Ten in a row throw LinkTimeout, and stalls reset only when progress
                    // moves offset forward.
                    if (++stalls >= 10) throw LinkTimeout()
                    sent = offset
                }
                is CardIncoming.Data -> Unit
                is CardIncoming.Evt -> {
                    val evt = CardFrames.evt(incoming.frame)
                    when (evt.opcode) {
                        73 -> {
                            val p = OtaProgress(evt.payload)
                            if (p.otaId == session.otaId) {
                                // Only forward progress moves offset. resend rewinds sent to the
                                // card's offset, and complete ends the sending loop.
                                if (p.received > offset) {
                                    offset = p.received.coerceAtMost(total.toLong()).toInt()
                                    listener?.cardUpdateProgress(offset, total)
                                    stalls = 0
                                }
                                if (p.resend) sent = p.received.toInt()
                                if (p.complete) offset = total
                            }
                        }
                        74 -> if (OtaAborted(evt.payload).otaId == session.otaId) return "aborted"
                        else -> if (evt.isUnsolicited) pending += evt
                    }
                }
            }
        }
        // Statuses 7 and 18 become hashMismatch and badSignature.
        return when (request(Op.OTA_END, OtaFrames.id(session.otaId)).status) {
            0 -> "installed"
            7 -> "hashMismatch"
            18 -> "badSignature"
            else -> "error"
        }
    }

    /**
     * Example: after 255 the next id is 1, so id 0 is never used.
     */
    private fun nextReqId(): Int {
        reqId = if (reqId >= 0xff) 1 else reqId + 1
        return reqId
    }

    /**
     * Only BIND and SEG_COMMIT get their own diagnostics, under the BIND and ACKNOWLEDGE stages.
     * Every other opcode goes straight to requestInner.
     */
    private fun request(opcode: Int, payload: ByteArray): EvtFrame {
        val stage = when (opcode) {
            Op.BIND -> CardDiagnosticStage.BIND
            Op.SEG_COMMIT -> CardDiagnosticStage.ACKNOWLEDGE
            else -> null
        }
        if (stage == null) return requestInner(opcode, payload)
        return diagnosed(
            stage = stage,
            resultError = { response ->
                when (response.status) {
                    0 -> null
                    // A commit of a segment the card no longer has is not a failure
                    6 -> if (opcode == Op.SEG_COMMIT) null else CardDiagnosticError.NOT_FOUND
                    10 -> CardDiagnosticError.NOT_PAIRING
                    15 -> CardDiagnosticError.ALREADY_BOUND
                    else -> CardDiagnosticError.OTHER
                }
            },
        ) { requestInner(opcode, payload) }
    }

    /**
     * Writes one command, then waits for the event that matches both its opcode and its request
     * id. Unsolicited events go to pending, data frames are dropped, and other events are
     * discarded. Each unmatched frame starts a fresh 5 s wait; 5 s with nothing throws
     * LinkTimeout.
     */
    private fun requestInner(opcode: Int, payload: ByteArray): EvtFrame {
        val id = nextReqId()
        link.writeCmd(CardFrames.cmd(opcode, id, payload))
        while (true) {
            when (val incoming = receive(5_000)) {
                is CardIncoming.Closed -> throw LinkClosed()
                is CardIncoming.Timeout -> throw LinkTimeout()
                is CardIncoming.Data -> Unit
                is CardIncoming.Evt -> {
                    val evt = CardFrames.evt(incoming.frame)
                    when {
                        evt.isResponse(opcode, id) -> return evt
                        evt.isUnsolicited -> pending += evt
                    }
                }
            }
        }
    }

    /**
     * Handles set-aside events in arrival order, and drops opcodes it does not handle. Event 69
     * forgets the binding and returns "notBound", leaving any later events in pending.
     */
    private fun drainEvents(hello: HelloResponse): String? {
        while (pending.isNotEmpty()) {
            val evt = pending.removeFirst()
            when (evt.opcode) {
                // These only mean the segment list changed; the list itself stays authoritative
                65, 66 -> relist = true
                // Segments the card aborted may be fetched again
                78 -> {
                    relist = true
                    offered = true
                }
                // Drops the named segment's local bytes and asks for the list again.
                68 -> {
                    val segNo = CardReader(evt.payload).u32()
                    store.discard(CardIdentity.segmentKey(hello.cardId, hello.seqEpoch, segNo))
                    relist = true
                }
                // A malformed status payload is ignored rather than failing the drain.
                67 -> runCatching { CardStatusInfo(evt.payload) }.getOrNull()
                    ?.let { listener?.cardStatus(it) }
                69 -> {
                    store.forgetBinding(hello.cardId)
                    return "notBound"
                }
            }
        }
        return null
    }
}
