/*
 * Tests BundleExtractor and BundleEntryPolicy directly, without the JavaScript bridge, on archives
 * built by ArchiveSamples. extract writes the bytes under the given name into a temporary folder
 * and runs the extractor with the given limits and LibArchiveRar5, returning its manifest. failure
 * turns a thrown BundleFailure into its code, or "resolved" if extraction succeeded. paths joins
 * each file's folders and name with slashes, so results compare as plain lists.
 */
package dev.bridebex.evo.archive

import dev.bridebex.evo.archive.ArchiveSamples.gz
import dev.bridebex.evo.archive.ArchiveSamples.zip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The rules the extraction rests on: names, unwrapping, nesting, limits and encryption. */
class BundleExtractorTest {
    @get:Rule val temp = TemporaryFolder()

    private fun extract(name: String, bytes: ByteArray, limits: BundleLimits = BundleLimits()): BundleManifest {
        val archive = File(temp.root, name).apply { writeBytes(bytes) }
        return BundleExtractor(limits, rar5 = LibArchiveRar5).extract(archive, name, temp.newFolder())
    }

    private fun failure(name: String, bytes: ByteArray, limits: BundleLimits = BundleLimits()): String =
        try {
            extract(name, bytes, limits)
            "resolved"
        } catch (failure: BundleFailure) {
            failure.code
        }

    private fun paths(manifest: BundleManifest) = manifest.files.map { (it.folders + it.name).joinToString("/") }

    @Test
    fun policyJudgesNames() {
        // Refused: empty, absolute, UNC, drive-letter, escaping, dot-only names, and an embedded
        // NUL.
        for (unsafe in listOf("", "/etc/passwd", "\\\\server\\x", "C:\\x.txt", "a/../../b", "..", ".", "a\u0000b"))
            assertNull(unsafe, BundleEntryPolicy.safeComponents(unsafe))
        // Both separators split, and empty or "." components drop out.
        assertEquals(listOf("a", "b", "c.txt"), BundleEntryPolicy.safeComponents("./a//b\\c.txt"))

        assertTrue(BundleEntryPolicy.isNoise(listOf("__MACOSX", "a.txt")))
        assertTrue(BundleEntryPolicy.isNoise(listOf("docs", "Thumbs.db")))
        assertTrue(BundleEntryPolicy.isNoise(listOf("docs", "._a.txt")))
        assertFalse(BundleEntryPolicy.isNoise(listOf("docs", "a.txt")))

        // Case is ignored, and a two-part suffix such as .tar.gz is recognised.
        assertTrue(BundleEntryPolicy.isArchive("Inner.ZIP") && BundleEntryPolicy.isArchive("x.tar.gz"))
        assertFalse(BundleEntryPolicy.isArchive("notes.txt"))
        // Folders and the whole archive suffix go, but for notes.txt.gz only .gz goes.
        assertEquals("photos", BundleEntryPolicy.rootName("old/photos.tar.gz"))
        assertEquals("notes.txt", BundleEntryPolicy.rootName("notes.txt.gz"))

        // A Windows zip names its entries in the Chinese code page, without the UTF-8 flag.
        val legacy = extract("cn.zip", zip(listOf("报告/一.txt" to "x".toByteArray()), encoding = "GBK"))
        // Names read back correctly without the UTF-8 flag.
        assertEquals(listOf("报告/一.txt"), paths(legacy))
    }

    @Test
    fun folderNamedLikeTheArchiveIsUnwrapped() {
        val wrapped = zip(listOf("photos/a.jpg" to "a".toByteArray(), "photos/b/c.jpg" to "c".toByteArray()))
        // A single top folder named like the archive is removed from every path.
        assertEquals(listOf("a.jpg", "b/c.jpg"), paths(extract("photos.zip", wrapped)))
        val loose = zip(listOf("photos/a.jpg" to "a".toByteArray(), "top.jpg" to "t".toByteArray()))
        // An entry outside that folder stops the unwrapping.
        assertEquals(listOf("photos/a.jpg", "top.jpg"), paths(extract("photos.zip", loose)))
    }

    @Test
    fun nestedArchivesStopAtTheLimitAndDamagedOnesAreSkipped() {
        val deeper = zip(listOf("d.txt" to "d".toByteArray()))
        val inner = zip(listOf("c.txt" to "c".toByteArray(), "deeper.zip" to deeper))
        // bad.zip has a zip signature followed by garbage.
        val outer = zip(listOf("inner.zip" to inner, "bad.zip" to "PK\u0003\u0004broken".toByteArray(), "a.txt" to "a".toByteArray()))
        // maxNesting 1 opens inner.zip but not deeper.zip inside it.
        val manifest = extract("outer.zip", outer, BundleLimits(maxNesting = 1))
        assertEquals(listOf("a.txt", "inner/c.txt"), paths(manifest).sorted())
        // Neither the damaged nor the too-deep archive fails the extraction; both become skips.
        assertEquals(
            setOf(BundleSkip("bad.zip", "damaged"), BundleSkip("deeper.zip", "nestedTooDeep")),
            manifest.skipped.toSet(),
        )
        // Default limits reach the second level.
        assertEquals(listOf("a.txt", "inner/c.txt", "inner/deeper/d.txt"), paths(extract("outer.zip", outer)).sorted())
    }

    @Test
    fun limitsSkipOrFail() {
        val two = zip(listOf("a/b/c.txt" to "deep".toByteArray(), "big.txt" to ByteArray(2000), "small.txt" to "s".toByteArray()))
        // big.txt's 2000 bytes exceed 1000, and a/b/c.txt's three components exceed depth 2; both
        // are skipped.
        val manifest = extract("two.zip", two, BundleLimits(maxFileBytes = 1000, maxPathDepth = 2))
        assertEquals(listOf("small.txt"), paths(manifest))
        assertEquals(listOf(BundleSkip("a/b/c.txt", "tooDeep"), BundleSkip("big.txt", "tooLarge")), manifest.skipped)

        // Three files against maxFiles 2 fail the archive instead of skipping.
        assertEquals("archive_too_many_files", failure("two.zip", two, BundleLimits(maxFiles = 2)))
        // 2005 bytes in total exceed 1500.
        assertEquals("archive_too_large", failure("two.zip", two, BundleLimits(maxTotalBytes = 1500)))
        // A gzip declares no size: its output is bounded while it is written.
        val zeros = gz(ByteArray(3 shl 20))
        // 3 MiB of output against a 1 MiB total.
        assertEquals("archive_too_large", failure("z.gz", zeros, BundleLimits(maxTotalBytes = 1 shl 20)))
        // Zeros compress far past 50 to 1, so the ratio fails once the 1 MiB grace is passed.
        assertEquals("archive_ratio", failure("z.gz", zeros, BundleLimits(ratioGraceBytes = 1 shl 20, maxRatio = 50)))
        // Default limits let all 3 MiB through.
        assertEquals(3 shl 20, extract("z.gz", zeros).files.single().size.toInt())
        // A RAR 4 entry is bounded while it is written too: here the ratio trips inside junrar.
        val rar = gz(ArchiveSamples.rar4(listOf("z.bin" to ByteArray(3 shl 20))))
        assertEquals("archive_ratio", failure("z.rar.gz", rar, BundleLimits(ratioGraceBytes = 4 shl 20, maxRatio = 50)))
    }

    @Test
    fun encryptedEntriesAreSkippedOrFailTheArchive() {
        val locked = ArchiveSamples.encrypted(zip(listOf("a.txt" to "a".toByteArray())))
        // An encrypted top-level archive fails outright.
        assertEquals("archive_encrypted", failure("locked.zip", locked))
        // Only file entries carry the encryption record, and that is enough to fail.
        assertEquals("archive_encrypted", failure("locked.rar", ArchiveSamples.rar5(ArchiveSamples.standard, encrypted = true)))
        val mixed = zip(listOf("locked.zip" to locked, "open.txt" to "o".toByteArray()))
        // Inside another archive, the encrypted zip's entry is skipped under its own name and the
        // rest kept.
        val manifest = extract("mixed.zip", mixed)
        assertEquals(listOf("open.txt"), paths(manifest))
        assertEquals(listOf(BundleSkip("a.txt", "encrypted")), manifest.skipped)
    }
}
