/*
 * Tests CardFileStore against a temporary folder and an in-memory MapVault, building a new store
 * for nearly every step so each assertion reads back what an earlier instance left on disk or in
 * the vault. One test follows a card binding through save, update, owner-scoped lookup and
 * removal. The other follows a segment through partial writes and flushes, a digest check,
 * promotion into the ledger, and release of its original up to the commit.
 */
package dev.bridebex.evo.card

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class CardFileStoreTest {
    @get:Rule val dir = TemporaryFolder()
    /**
     * Shared by every store a test builds, so a secret saved through one store is read by the
     * next, and its removal can be checked on the map itself.
     */
    private val vault = MapVault()
    private val cardId = byteArrayOf(9, 8, 7, 6, 5, 4, 3, 2)

    /**
     * Each call gives a fresh instance on the same folder and vault with owner "u1", so nothing
     * can come from state held in one object.
     */
    private fun store() = CardFileStore(dir.root, vault, PcmConverter()).apply { activeOwner = "u1" }

    @Test
    fun bindingsRoundTripOnDisk() {
        // The secret is the distinct bytes 0 to 31, so any reordering on the way back fails the
        // array comparison.
        val secret = ByteArray(32) { it.toByte() }
        store().saveBinding(CardBinding(cardId, ByteArray(16) { 5 }, secret, "u1", "lib\tA"))
        // Updates are addressed by the hex card id and owner; the lambda returns a copy of the
        // record with the Bluetooth address set.
        store().update(cardHex(cardId), "u1") { it.copy(deviceAddress = "AA:BB:CC:DD:EE:FF") }
        // A tab in a free-text field would shift the columns: it is written as a space.
        assertEquals(
            CardFileStore.BindingRecord(cardHex(cardId), "05".repeat(16), "u1", "lib A", "AA:BB:CC:DD:EE:FF"),
            store().bindingRecords().single(),
        )
        val binding = store().binding(cardId)!!
        assertArrayEquals(secret, binding.bindSecret)
        assertArrayEquals(ByteArray(16) { 5 }, binding.bindingId)
        // The same card read under owner "u2" is absent, so bindings are scoped to the active
        // owner.
        assertNull(store().apply { activeOwner = "u2" }.binding(cardId))
        store().forgetBinding(cardId)
        assertTrue(store().bindingRecords().isEmpty())
        // Forgetting the binding also removes its secret from the vault, leaving the map empty.
        assertTrue(vault.map.isEmpty())
    }

    @Test
    fun ledgerRoundTripsAndOriginalsFollowIt() {
        val key = CardIdentity.segmentKey(cardId, 0x1f, 12)
        val draft = CardIdentity.draftIdForKey(key)
        // A repeating pattern, so a byte lost or misplaced across the partial writes changes the
        // digest.
        val bytes = ByteArray(600) { (it * 13).toByte() }
        store().apply {
            write(key, 0, bytes)
            // The flush vouches for the first 256 bytes only; the write of bytes 256 to 299 that
            // follows is never flushed.
            flush(key, 256)
            write(key, 256, bytes.copyOfRange(256, 300))
        }
        // Only what a flush vouched for survives a crash.
        assertEquals(256L, store().durableThrough(key))
        // Rewriting from 256 to the end and flushing through 600 makes the whole segment durable
        // before it is hashed.
        store().apply { write(key, 256, bytes.copyOfRange(256, 600)); flush(key, 600) }
        val (sha, size) = store().digest(key)
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(bytes), sha)
        assertEquals(600L, size)
        store().promote(SegmentImport(key, draft, 12, "o", "l", 600, sha, 9_000, 0, true, CardCodec(), 77, 2))
        val entry = store().ledger()[key]!!
        // The entry holds the hex digest, size, hex card id, 0x1f and 12 from the key, and two
        // flags that start false; the last one becomes true on release.
        assertEquals(CardFileStore.LedgerEntry(cardHex(sha), 600, cardHex(cardId), 0x1f, 12, false, false), entry)
        assertEquals(listOf(key to 12L), store().unconfirmed(cardId, 0x1f))
        assertEquals(600L, store().verified(key)!!.second)
        assertEquals(listOf(draft), store().originals())
        // Released before the card confirmed: kept in the ledger until the commit, then dropped.
        store().releaseOriginal("../card/bindings.tsv")
        store().releaseOriginal(draft)
        assertTrue(store().originals().isEmpty())
        assertTrue(store().ledger()[key]!!.released)
        store().committed(key)
        assertNull(store().ledger()[key])
        // The draft's journal, written in recordingsDir, carries the session 77 and part 2 given
        // to the import.
        assertTrue(File(store().recordingsDir, "$draft.json").readText().contains("\"sessionId\":77,\"part\":2"))
    }
}
