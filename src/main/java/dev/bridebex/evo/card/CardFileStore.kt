/*
 * Persists what a card sends to the phone. Segment bytes go into a partial file per key through
 * write and flush. On resume, durableThrough trims the file back to the last vouched length, and
 * digest hashes it. promote then converts it to audio, renames the raw bytes into the original,
 * writes a JSON journal and adds a ledger row. The ledger tracks card confirmation (committed) and
 * phone release (released), and a row is dropped once both hold. Binding rows live in a
 * tab-separated file, while each secret goes to the vault.
 */
package dev.bridebex.evo.card

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * The phone's durable receive store:
 * • `card/<draft>.partial`          per-segment receive file, resumable;
 * • `card/<draft>` + `recordings/<draft>.json`  the promoted original and
 *   its journal entry;
 * • `card/aside/`                   partial files that were set aside;
 * • `card/ledger.tsv`               the segment ledger;
 * • `card/bindings.tsv`             card↔account bindings; their secrets are
 *   kept in the vault.
 */
class CardFileStore(
    private val filesDir: java.io.File,
    private val vault: CardSecretVault,
    private val converter: CardAudioConverting,
    private val speaksChinese: () -> Boolean = { true },
) : CardStore {
    val recordingsDir = java.io.File(filesDir, "recordings")
    // The card directory sits inside the recordings directory, so promoted audio and journals are
    // siblings of the card subtree rather than inside it.
    val cardDir = java.io.File(recordingsDir, "card")
    private val asideDir = java.io.File(cardDir, "aside")
    private val ledgerFile = java.io.File(cardDir, "ledger.tsv")
    private val bindingsFile = java.io.File(cardDir, "bindings.tsv")

    // When this is null, binding returns null, and forgetBinding and recordTimeSync do nothing.
    @Volatile
    var activeOwner: String? = null

    // The partial file currently open for writing, with its segment key.
    private var open: Pair<String, RandomAccessFile>? = null

    // The name comes from CardIdentity.draftIdForKey plus ".partial". The state file beside it
    // holds the vouched length as decimal text.
    private fun partialFile(key: String) = java.io.File(cardDir, "${CardIdentity.draftIdForKey(key)}.partial")

    private fun stateFile(key: String) = java.io.File(cardDir, "${CardIdentity.draftIdForKey(key)}.partial.state")

    fun originalFile(draftId: String) = java.io.File(cardDir, draftId)

    // The temp name starts with a dot and lives in the target's own directory, so the final rename
    // stays within one directory. The bytes are synced before the rename.
    private fun writeAtomically(target: java.io.File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        val temp = java.io.File(target.parentFile, ".${target.name}.tmp")
        FileOutputStream(temp).use {
            it.write(bytes)
            it.fd.sync()
        }
        // If the first rename fails, the target is deleted and the rename is tried once more.
        // Between the two steps the target is absent. A second failure throws CardFrameException
        // and leaves the temp file behind.
        if (!temp.renameTo(target)) {
            target.delete()
            if (!temp.renameTo(target)) throw CardFrameException("rename failed")
        }
    }

    // ── bindings ─────────────────────────────────────────────────────────

    data class BindingRecord(
        val cardId: String,
        val bindingId: String,
        val ownerUserId: String,
        val libraryId: String,
        // Last known address of the card; empty when unknown.
        val deviceAddress: String = "",
        // Last measured clock error of the card, in ms.
        val rtcErrMs: Long? = null,
    )

    // Lines with fewer than six tab-separated columns are skipped, and extra columns are ignored.
    // A sixth column that is empty or not a number yields a null rtcErrMs.
    fun bindingRecords(): List<BindingRecord> {
        if (!bindingsFile.exists()) return emptyList()
        return bindingsFile.readLines().mapNotNull { line ->
            val cols = line.split('\t')
            if (cols.size < 6) {
                null
            } else {
                BindingRecord(cols[0], cols[1], cols[2], cols[3], cols[4], cols[5].toLongOrNull())
            }
        }
    }

    private fun saveRecords(records: List<BindingRecord>) {
        // Each record becomes one six-column line, in list order. A null rtcErrMs is written as an
        // empty column, which bindingRecords reads back as null.
        val text = records.joinToString("") {
            "${it.cardId}\t${it.bindingId}\t${it.ownerUserId}\t${it.libraryId}\t${it.deviceAddress}\t${it.rtcErrMs ?: ""}\n"
        }
        writeAtomically(bindingsFile, text.toByteArray(Charsets.UTF_8))
    }

    // For example, owner "u1" and card hex "0a0b" give the vault account "u1:0a0b".
    private fun account(owner: String, cardHex: String) = "$owner:$cardHex"

    /** Sanitize a free-text field into the card/bindings.tsv line format:
     * a tab would shift the columns, a newline would split the line. */
    private fun clean(value: String) = value.replace('\t', ' ').replace('\n', ' ')

    // Returns null when there is no active owner, no row for this card and owner, or no secret in
    // the vault. The binding id and library id come from the row, and the secret comes from the
    // vault.
    override fun binding(cardId: ByteArray): CardBinding? {
        val owner = activeOwner ?: return null
        val cardHex = cardHex(cardId)
        val record = bindingRecords().firstOrNull {
            it.cardId == cardHex && it.ownerUserId == owner
        } ?: return null
        val secret = vault.read(account(owner, cardHex)) ?: return null
        return CardBinding(cardId, cardBytes(record.bindingId), secret, owner, record.libraryId)
    }

    // The secret is written before the row. Any earlier row for the same card and owner is
    // replaced by a fresh one at the end of the list, with deviceAddress and rtcErrMs back at
    // their defaults.
    override fun saveBinding(binding: CardBinding) {
        val cardHex = cardHex(binding.cardId)
        vault.write(account(binding.ownerUserId, cardHex), binding.bindSecret)
        val others = bindingRecords().filterNot {
            it.cardId == cardHex && it.ownerUserId == binding.ownerUserId
        }
        saveRecords(
            others + BindingRecord(
                cardId = cardHex,
                bindingId = cardHex(binding.bindingId),
                ownerUserId = clean(binding.ownerUserId),
                libraryId = clean(binding.libraryId),
            ),
        )
    }

    override fun forgetBinding(cardId: ByteArray) {
        forget(cardHex(cardId), activeOwner ?: return)
    }

    // The vault secret is deleted first, then the file is rewritten without this owner's row. Rows
    // of other owners for the same card stay.
    fun forget(cardHex: String, owner: String) {
        vault.delete(account(owner, cardHex))
        saveRecords(
            bindingRecords().filterNot { it.cardId == cardHex && it.ownerUserId == owner },
        )
    }

    /** Persist a change to one binding in place (e.g. the RTC error). */
    fun update(cardHex: String, owner: String, change: (BindingRecord) -> BindingRecord) {
        // Rows that do not match pass through unchanged. If none match, the file is rewritten with
        // the same content.
        val updated = bindingRecords().map {
            if (it.cardId == cardHex && it.ownerUserId == owner) change(it) else it
        }
        saveRecords(updated)
    }

    override fun recordTimeSync(cardId: ByteArray, sync: TimeSyncResponse, phoneMs: Long) {
        val owner = activeOwner ?: return
        if (sync.rtcErrMs == Long.MIN_VALUE) return  // no measured error
        // A later sync overwrites the stored error. Nothing is stored when no row exists for this
        // card and owner.
        update(cardHex(cardId), owner) { it.copy(rtcErrMs = sync.rtcErrMs) }
    }

    // ── segment payloads ─────────────────────────────────────────────────

    private fun handle(key: String): RandomAccessFile {
        // The handle is reused when the key matches. Mode "rw" creates a missing file and never
        // truncates, so a resumed segment keeps its earlier bytes.
        open?.takeIf { it.first == key }?.let { return it.second }
        closeOpen()
        cardDir.mkdirs()
        val file = RandomAccessFile(partialFile(key), "rw")
        open = key to file
        return file
    }

    private fun closeOpen() {
        // Close errors are swallowed so that open is always reset.
        open?.let { runCatching { it.second.close() } }
        open = null
    }

    // Closing first lets the length check see every write, and the next write reopens the file. A
    // missing or unreadable state counts as 0, which empties the partial. For example, a 5000-byte
    // partial with state "4096" is cut to 4096, and 4096 is returned.
    override fun durableThrough(key: String): Long {
        closeOpen()
        val file = partialFile(key)
        // With no partial file, 0 is returned even if a state file exists.
        if (!file.exists()) return 0L
        val state = runCatching { stateFile(key).readText().trim().toLong() }.getOrDefault(0L)
        // A crash can land between the data write and its state: keep only
        // what the state vouches for, and do it crash-safely too.
        RandomAccessFile(file, "rw").use { raf ->
            if (raf.length() != state) {
                raf.setLength(state)
                raf.fd.sync()
            }
        }
        return state
    }

    // Writes past the end extend the file. Nothing is synced until flush.
    override fun write(key: String, offset: Long, bytes: ByteArray) {
        val raf = handle(key)
        raf.seek(offset)
        raf.write(bytes)
    }

    // The durableThrough value is recorded as given and is not checked against the file length.
    override fun flush(key: String, durableThrough: Long) {
        handle(key).fd.sync()
        // Only after the data is synced does the state vouch for it.
        writeAtomically(stateFile(key), durableThrough.toString().toByteArray(Charsets.UTF_8))
    }

    // Hashes the whole partial file in 64 KiB chunks, not only the vouched length. A missing file
    // gives the hash of empty input and a total of 0.
    override fun digest(key: String): Pair<ByteArray, Long> {
        closeOpen()
        val sha = MessageDigest.getInstance("SHA-256")
        val file = partialFile(key)
        if (!file.exists()) return sha.digest() to 0L
        var total = 0L
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sha.update(buffer, 0, read)
                total += read
            }
        }
        return sha.digest() to total
    }

    override fun discard(key: String) {
        closeOpen()
        partialFile(key).delete()
        stateFile(key).delete()
    }

    // The millisecond suffix keeps repeated set-asides of one draft apart. The state file is
    // deleted even when there was no partial.
    override fun setAside(key: String) {
        closeOpen()
        asideDir.mkdirs()
        val partial = partialFile(key)
        if (partial.exists()) {
            partial.renameTo(java.io.File(asideDir, "${CardIdentity.draftIdForKey(key)}-${System.currentTimeMillis()}"))
        }
        stateFile(key).delete()
    }

    // ── ledgers ──────────────────────────────────────────────────────────

    data class LedgerEntry(
        val sha256: String,
        val totalBytes: Long,
        val cardId: String,
        val seqEpoch: Long,
        val segNo: Long,
        // True once the card has confirmed the segment.
        val committed: Boolean,
        // True once the original has been released on the phone.
        val released: Boolean,
    )

    /**
     * Converts a received segment into a recording with its journal entry,
     * keeps the raw bytes as the original and records the segment in the
     * ledger.
     */
    override fun promote(segment: SegmentImport) {
        closeOpen()
        recordingsDir.mkdirs()
        val partial = partialFile(segment.key)
        val original = originalFile(segment.draftId)
        // The verified partial leaves only after the converted output is in
        // place, so a failed step can be redone from the raw bytes.
        val input = if (partial.exists()) partial else original
        val output = java.io.File(recordingsDir, segment.draftId)
        val temp = java.io.File(recordingsDir, ".${segment.draftId}.pending.m4a")
        /**
         * Removes a pending file left by an earlier failed attempt.
         */
        temp.delete()
        try {
            val convertedMs = converter.convert(input, segment.codec, temp)
            if (convertedMs <= 0L) throw CardFrameException("empty audio")
            // Only after conversion succeeded may the canonical name be replaced.
            output.delete()
            if (!temp.renameTo(output)) throw CardFrameException("rename failed")
            // Only a first pass from the partial renames it and drops its state. A retry from the
            // original leaves files as they are.
            if (input == partial) {
                // Keep the raw verified bytes as the original; the journal points there.
                original.delete()
                if (!partial.renameTo(original)) throw CardFrameException("rename failed")
                stateFile(segment.key).delete()
            }
            // The journal takes the shorter of the reported and converted durations.
            writeJournal(segment, output, minOf(segment.durationMs, convertedMs))
        } finally {
            // On success the temp was already renamed, so this delete only matters after a
            // failure.
            temp.delete()
        }
        // Record the segment as received but not yet confirmed by the card.
        val card = segment.key.split(CardIdentity.SEPARATOR)
        saveLedger(
            ledger() + (
                segment.key to LedgerEntry(
                    sha256 = cardHex(segment.sha256),
                    totalBytes = segment.totalBytes,
                    cardId = card[1],
                    seqEpoch = card[2].toLong(16),
                    segNo = segment.segNo,
                    committed = false,
                    released = false,
                )
                ),
        )
    }

    private fun writeJournal(segment: SegmentImport, audio: java.io.File, durationMs: Long) {
        // capturedAt is set to UTC, while the title uses the default time zone because no zone is
        // set on its format. For example, startedAtMs 0 gives "1970-01-01T00:00:00.000Z".
        val started = java.util.Date(segment.startedAtMs)
        fun iso(format: SimpleDateFormat): String = format.apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(started)
        val utcIso = iso(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US))
        val title = (
            if (speaksChinese()) {
                SimpleDateFormat("'录音' M月d日 HH:mm", java.util.Locale.SIMPLIFIED_CHINESE)
            } else {
                SimpleDateFormat("'Recording' MMM d, h:mm a", java.util.Locale.US)
            }
            ).format(started)
        val journal: LinkedHashMap<String, Any?> = linkedMapOf(
            "id" to segment.draftId,
            "ownerUserId" to segment.ownerUserId,
            "accountId" to segment.ownerUserId,
            "libraryId" to segment.libraryId,
            "title" to title,
            "context" to linkedMapOf(
                "source" to "card",
                "capturedAt" to utcIso,
                "timezone" to TimeZone.getDefault().id,
                "deviceId" to "card-${segment.key.split(CardIdentity.SEPARATOR)[1]}",
                "idempotencyKey" to segment.key,
            ),
            "uri" to audio.toURI().toString().replaceFirst("file:/", "file:///"),
            "durationMs" to durationMs,
            "card" to linkedMapOf<String, Any?>(
                "original" to "card/${segment.draftId}",
                "timeUncertain" to segment.timeUncertain,
                "segmentKey" to segment.key,
            ).also { meta ->
                segment.sessionId?.let {
                    meta["sessionId"] = it
                    // part is written only with a sessionId and defaults to 0.
                    meta["part"] = segment.part ?: 0
                }
            },
        )
        val target = java.io.File(recordingsDir, "${segment.draftId}.json")
        writeAtomically(target, CardJson.encode(journal).toByteArray(Charsets.UTF_8))
    }

    fun ledger(): Map<String, LedgerEntry> {
        if (!ledgerFile.exists()) return emptyMap()
        return ledgerFile.readLines().mapNotNull { line ->
            val c = line.split('\t')
            // Lines with fewer than eight columns are skipped, while a bad number throws. A flag
            // is true only for "1". For duplicate keys, toMap keeps the last one.
            if (c.size < 8) null else c[0] to LedgerEntry(c[1], c[2].toLong(), c[3], c[4].toLong(), c[5].toLong(), c[6] == "1", c[7] == "1")
        }.toMap()
    }

    private fun saveLedger(all: Map<String, LedgerEntry>) {
        // Sorting by key gives a stable file order. Every change rewrites the whole file.
        val text = all.toSortedMap().entries.joinToString("") { (key, value) ->
            "$key\t${value.sha256}\t${value.totalBytes}\t${value.cardId}\t${value.seqEpoch}\t${value.segNo}\t${if (value.committed) 1 else 0}\t${if (value.released) 1 else 0}\n"
        }
        writeAtomically(ledgerFile, text.toByteArray(Charsets.UTF_8))
    }

    override fun verified(key: String): Pair<ByteArray, Long>? {
        // Only ledger rows count, so a key with a partial file but no row returns null.
        val entry = ledger()[key] ?: return null
        return cardBytes(entry.sha256) to entry.totalBytes
    }

    override fun committed(key: String) {
        val all = ledger().toMutableMap()
        val entry = all[key] ?: return
        // A row already released on the phone is dropped once the card confirms it. An unknown key
        // causes no write.
        if (entry.released) all.remove(key) else all[key] = entry.copy(committed = true)
        saveLedger(all)
    }

    override fun unconfirmed(cardId: ByteArray, seqEpoch: Long): List<Pair<String, Long>> {
        val cardHex = cardHex(cardId)
        // Returns this card's unconfirmed segments in the given epoch, ordered by segNo ascending.
        return ledger()
            .filterValues { !it.committed && it.cardId == cardHex && it.seqEpoch == seqEpoch }
            .map { (key, entry) -> key to entry.segNo }
            .sortedBy { it.second }
    }

    companion object {
        /**
         * 60 × 60 × 1000 = 3,600,000 ms, one hour.
         */
        const val MAX_DURATION_MS = 60 * 60 * 1000L
    }

    // ── originals ──

    fun releaseOriginal(draftId: String) {
        // The pattern admits only "card-", three lowercase-hex groups and ".m4a", so no path
        // separator reaches originalFile. Any other id does nothing.
        if (!draftId.matches(Regex("card-[0-9a-f]+-[0-9a-f]+-[0-9a-f]+\\.m4a"))) return
        // The original is deleted before the ledger is updated.
        originalFile(draftId).delete()
        val all = ledger()
        var released = all
        for ((key, entry) in all) {
            // Keys for which draftIdForKey throws are skipped.
            if (runCatching { CardIdentity.draftIdForKey(key) }.getOrNull() == draftId) {
                // A committed row is dropped, because both sides are done.
                released = if (entry.committed) {
                    released - key
                } else {
                    // Kept until the card confirms it, then dropped.
                    released + (key to entry.copy(released = true))
                }
            }
        }
        saveLedger(released)
    }

    /** Draft ids of the originals kept in the card directory, sorted. */
    fun originals(): List<String> = cardDir.list().orEmpty()
        .filter { it.endsWith(".m4a") }
        .sorted()
}
