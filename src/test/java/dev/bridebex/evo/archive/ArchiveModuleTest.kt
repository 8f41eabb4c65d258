/*
 * Drives the BridebexArchive module through Js, the same entry the app's JavaScript uses, and
 * checks the lines printed for formats, extract, pickFolder, progress and cancel. Js.call returns
 * a line when the promise settles during the call and null when it settles later. Later outcomes
 * reach Js.out, which capture routes into outcomes, and settled drains them after playing a system
 * line such as an activity result. listing turns a resolved manifest into sorted paths plus skip
 * reasons. reset restores Js's shared output and timeout after every test.
 */
package dev.bridebex.evo.archive

import android.net.Uri
import dev.bridebex.evo.archive.ArchiveSamples.standard
import dev.bridebex.evo.host.StandInDocuments
import dev.bridebex.evo.start.Js
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream

/** BridebexArchive's jobs as the app's JavaScript calls them through the start. */
@RunWith(RobolectricTestRunner::class)
class ArchiveModuleTest {
    @get:Rule val temp = TemporaryFolder()

    /** A call's arguments: strings quoted, except JSON objects given as text. */
    private fun args(vararg values: String) = values.joinToString(",", "[", "]") { if (it.startsWith("{")) it else JSONObject.quote(it) }

    /** Outcomes of promises that settle after their call returned, as the start prints them. */
    private val outcomes = java.util.Collections.synchronizedList(mutableListOf<String>())

    /** Plays a system line, then waits (up to five seconds) until `count` outcomes have come. */
    private fun settled(line: String, count: Int = 1): List<String> {
        Js.system(line)
        // Each pass waits 50 ms only while fewer than count outcomes have come, so 100 passes cap
        // the wait at five seconds.
        repeat(100) { if (outcomes.size < count) Js.system("!wait 50") }
        // The list is copied, then cleared, so the next call starts empty.
        return outcomes.toList().also { outcomes.clear() }
    }

    @Before
    fun capture() {
        Js.out = { outcomes += it }
    }

    @After
    fun reset() {
        Js.out = {}
        // progressAndCancelFollowTheToken lowers this timeout, and it must not carry into later
        // tests.
        Js.timeoutMs = 15_000
    }

    private fun extract(name: String, bytes: ByteArray?): String? {
        val archive = File(temp.root, name)
        // Null bytes leave the file unwritten, to test a missing archive.
        if (bytes != null) archive.writeBytes(bytes)
        // The task token is "t-" plus the name; progress and cancel must use that same token.
        return Js.call("BridebexArchive", "extract", args("t-$name", archive.path, temp.newFolder().path, "{}"))
    }

    /** "folders/name" of each file and "name:reason" of each skip in a resolved manifest. */
    private fun listing(line: String?): String {
        // Only a resolve line parses; a reject or null line fails here.
        val manifest = JSONObject(line!!.removePrefix("resolve "))
        val files = manifest.getJSONArray("files")
        val skipped = manifest.getJSONArray("skipped")
        return (0 until files.length()).map { i ->
            val file = files.getJSONObject(i)
            val folders = file.getJSONArray("folders").let { f -> (0 until f.length()).map(f::getString) }
            // Each listed file must exist at its URI path with the size the manifest reports.
            assertEquals(file.getLong("size"), File(Uri.parse(file.getString("path")).path!!).length())
            (folders + file.getString("name")).joinToString("/")
        }.sorted().joinToString() + " | " +
            (0 until skipped.length()).map { skipped.getJSONObject(it).let { s -> s.getString("name") + ":" + s.getString("reason") } }.joinToString()
    }

    @Test
    fun formatsListsWhatExtractReads() {
        assertEquals("resolve [\"zip\",\"tar\",\"gz\",\"tgz\",\"bz2\",\"xz\",\"7z\",\"rar\",\"rar5\"]", Js.call("BridebexArchive", "formats"))
    }

    @Test
    fun extractReadsEveryFormat() {
        val tar = ArchiveSamples.tar(standard)
        // The RAR 4 sample gets backslash separators and no folder entries.
        val windows = standard.filter { !it.first.endsWith("/") }.map { it.first.replace('/', '\\') to it.second }
        val archives = mapOf(
            "a.zip" to ArchiveSamples.zip(standard), "a.tar" to tar, "a.tgz" to ArchiveSamples.gz(tar),
            "a.tar.bz2" to ArchiveSamples.bz2(tar), "a.tar.xz" to ArchiveSamples.xz(tar),
            "a4.rar" to ArchiveSamples.rar4(windows), "a5.rar" to ArchiveSamples.rar5(standard),
            "a.7z" to ArchiveSamples.sevenZ(File(temp.root, "x.7z"), standard).readBytes(),
        )
        for ((name, bytes) in archives) {
            // The unsafe entry is reported under its stored name, so the RAR 4 one keeps its
            // backslash.
            val unsafe = if (name == "a4.rar") "..\\evil.txt" else "../evil.txt"
            // Every format gives one tree: __MACOSX noise dropped, inner.zip unpacked as
            // docs/inner, the folder entry unlisted.
            assertEquals(name, "docs/a.txt, docs/inner/c.txt, docs/sub/b.txt | $unsafe:unsafePath", listing(extract(name, bytes)))
        }
        // A lone gzip yields one file named after the archive without .gz.
        val gz = extract("notes.txt.gz", ArchiveSamples.gz("hello".toByteArray()))
        assertEquals("notes.txt | ", listing(gz))
        assertEquals("notes.txt", JSONObject(gz!!.removePrefix("resolve ")).getString("rootName"))

        assertEquals("reject archive_unreadable Archive import failed.", extract("empty.zip", ByteArray(0)))
        // The RAR 5 sample is cut to its first 20 bytes.
        assertEquals("reject archive_unreadable Archive import failed.", extract("broken.rar", ArchiveSamples.rar5(standard).copyOf(20)))
        assertEquals("reject archive_unreadable Archive import failed.", extract("missing.zip", null))
        // A relative archive path is refused with its own message.
        assertEquals("reject archive_unreadable Bad path.", Js.call("BridebexArchive", "extract", args("t", "a.zip", "out", "{}")))
    }

    @Test
    fun pickFolderCopiesTheTree() {
        // treeUri gives a document-tree URI for the host folder, as a picker would return it.
        val root = StandInDocuments.treeUri(trip())
        // Null means the promise waits for the picker's result.
        assertEquals(null, Js.call("BridebexArchive", "pickFolder", args("f", temp.root.path + "/copy", "{}")))
        assertEquals("reject archive_busy A folder picker is already open.", Js.call("BridebexArchive", "pickFolder", args("g", "/x", "{}")))
        // -1 is Activity.RESULT_OK, carrying the picked tree.
        val line = settled("!result -1 {\"data\":\"$root\"}").single()
        // .DS_Store is left out of the copy.
        assertEquals("a.txt, sub/b.txt | ", listing(line))
        assertEquals("Trip", JSONObject(line.removePrefix("resolve ")).getString("rootName"))
        // Each file is copied into its own numbered folder under the target.
        assertEquals("alpha", File(temp.root, "copy/0/a.txt").readText())
        assertEquals("beta", File(temp.root, "copy/1/b.txt").readText())

        assertEquals(null, Js.call("BridebexArchive", "pickFolder", args("f", temp.root.path + "/copy2", "{\"maxFiles\":1}")))
        // Two files exceed maxFiles 1, so the copy rejects.
        assertEquals(listOf("reject archive_too_many_files Folder import failed."), settled("!result -1 {\"data\":\"$root\"}"))
        assertEquals(null, Js.call("BridebexArchive", "pickFolder", args("f", temp.root.path + "/copy3", "{}")))
        // Result code 0, a cancelled picker, resolves with null.
        assertEquals(listOf("resolve null"), settled("!result 0"))
    }

    @Test
    fun progressAndCancelFollowTheToken() {
        // The folder copy waits at its second file, a pipe, until the test writes it.
        val pipe = File(trip(), "sub/b.txt").apply { delete() }
        // mkfifo turns b.txt into a named pipe, so reading it blocks until the writer below opens
        // it; this needs a system with mkfifo.
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())
        Js.call("BridebexArchive", "pickFolder", args("f", temp.root.path + "/copy", "{}"))
        Js.system("!result -1 {\"data\":\"${StandInDocuments.treeUri(pipe.parentFile!!.parentFile!!)}\"}")
        // While the writer holds the pipe, the copy has counted only a.txt: one file, its 5 bytes.
        FileOutputStream(pipe).use { writer ->
            assertEquals("resolve {\"files\":1,\"bytes\":5,\"fraction\":null}", Js.call("BridebexArchive", "progress", args("f")))
            // The extraction queues behind the copy: no progress yet, and cancelled before it starts.
            Js.timeoutMs = 300
            assertEquals(null, extract("a.zip", ArchiveSamples.zip(standard)))
            assertEquals("resolve {\"files\":0,\"bytes\":0,\"fraction\":null}", Js.call("BridebexArchive", "progress", args("t-a.zip")))
            // Cancel answers with a plain return, not a promise.
            assertEquals("return null", Js.call("BridebexArchive", "cancel", args("t-a.zip")))
            writer.write("beta".toByteArray())
        }
        // Once the pipe closes with "beta" written, the copy resolves first and the cancelled
        // extraction rejects second.
        val lines = settled("!wait 10", count = 2)
        assertEquals("a.txt, sub/b.txt | ", listing(lines[0]))
        assertEquals("reject archive_cancelled Archive import failed.", lines[1])
        // Once the copy has finished, progress for its token reads zero.
        assertEquals("resolve {\"files\":0,\"bytes\":0,\"fraction\":null}", Js.call("BridebexArchive", "progress", args("f")))
    }

    /** A host folder "Trip" with two files, system litter and a nested folder, as the file manager shares it. */
    private fun trip(): File = File(temp.root, "Trip").apply {
        File(this, "sub").mkdirs()
        File(this, "a.txt").writeText("alpha")
        // Noise that must not appear in the copy.
        File(this, ".DS_Store").writeText("x")
        File(this, "sub/b.txt").writeText("beta")
    }
}
