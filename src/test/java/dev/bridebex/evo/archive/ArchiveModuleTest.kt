package dev.bridebex.evo.archive

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import dev.bridebex.evo.archive.ArchiveSamples.standard
import dev.bridebex.evo.start.Js
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CountDownLatch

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
        repeat(100) { if (outcomes.size < count) Js.system("!wait 50") }
        return outcomes.toList().also { outcomes.clear() }
    }

    @Before
    fun capture() {
        Js.out = { outcomes += it }
    }

    @After
    fun reset() {
        Js.out = {}
        Js.timeoutMs = 15_000
        FolderProvider.gate = null
    }

    private fun extract(name: String, bytes: ByteArray?): String? {
        val archive = File(temp.root, name)
        if (bytes != null) archive.writeBytes(bytes)
        return Js.call("BridebexArchive", "extract", args("t-$name", archive.path, temp.newFolder().path, "{}"))
    }

    /** "folders/name" of each file and "name:reason" of each skip in a resolved manifest. */
    private fun listing(line: String?): String {
        val manifest = JSONObject(line!!.removePrefix("resolve "))
        val files = manifest.getJSONArray("files")
        val skipped = manifest.getJSONArray("skipped")
        return (0 until files.length()).map { i ->
            val file = files.getJSONObject(i)
            val folders = file.getJSONArray("folders").let { f -> (0 until f.length()).map(f::getString) }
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
        val windows = standard.filter { !it.first.endsWith("/") }.map { it.first.replace('/', '\\') to it.second }
        val archives = mapOf(
            "a.zip" to ArchiveSamples.zip(standard), "a.tar" to tar, "a.tgz" to ArchiveSamples.gz(tar),
            "a.tar.bz2" to ArchiveSamples.bz2(tar), "a.tar.xz" to ArchiveSamples.xz(tar),
            "a4.rar" to ArchiveSamples.rar4(windows), "a5.rar" to ArchiveSamples.rar5(standard),
            "a.7z" to ArchiveSamples.sevenZ(File(temp.root, "x.7z"), standard).readBytes(),
        )
        for ((name, bytes) in archives) {
            val unsafe = if (name == "a4.rar") "..\\evil.txt" else "../evil.txt"
            assertEquals(name, "docs/a.txt, docs/inner/c.txt, docs/sub/b.txt | $unsafe:unsafePath", listing(extract(name, bytes)))
        }
        val gz = extract("notes.txt.gz", ArchiveSamples.gz("hello".toByteArray()))
        assertEquals("notes.txt | ", listing(gz))
        assertEquals("notes.txt", JSONObject(gz!!.removePrefix("resolve ")).getString("rootName"))

        assertEquals("reject archive_unreadable Archive import failed.", extract("empty.zip", ByteArray(0)))
        assertEquals("reject archive_unreadable Archive import failed.", extract("broken.rar", ArchiveSamples.rar5(standard).copyOf(20)))
        assertEquals("reject archive_unreadable Archive import failed.", extract("missing.zip", null))
        assertEquals("reject archive_unreadable Bad path.", Js.call("BridebexArchive", "extract", args("t", "a.zip", "out", "{}")))
    }

    @Test
    fun pickFolderCopiesTheTree() {
        val root = tree()
        assertEquals(null, Js.call("BridebexArchive", "pickFolder", args("f", temp.root.path + "/copy", "{}")))
        assertEquals("reject archive_busy A folder picker is already open.", Js.call("BridebexArchive", "pickFolder", args("g", "/x", "{}")))
        val line = settled("!result -1 {\"data\":\"$root\"}").single()
        assertEquals("a.txt, sub/b.txt | ", listing(line))
        assertEquals("Trip", JSONObject(line.removePrefix("resolve ")).getString("rootName"))
        assertEquals("alpha", File(temp.root, "copy/0/a.txt").readText())
        assertEquals("beta", File(temp.root, "copy/1/b.txt").readText())

        assertEquals(null, Js.call("BridebexArchive", "pickFolder", args("f", temp.root.path + "/copy2", "{\"maxFiles\":1}")))
        assertEquals(listOf("reject archive_too_many_files Folder import failed."), settled("!result -1 {\"data\":\"$root\"}"))
        assertEquals(null, Js.call("BridebexArchive", "pickFolder", args("f", temp.root.path + "/copy3", "{}")))
        assertEquals(listOf("resolve null"), settled("!result 0"))
    }

    @Test
    fun progressAndCancelFollowTheToken() {
        val root = tree()
        val gate = CountDownLatch(1)
        FolderProvider.gate = gate
        Js.call("BridebexArchive", "pickFolder", args("f", temp.root.path + "/copy", "{}"))
        Js.system("!result -1 {\"data\":\"$root\"}")
        FolderProvider.reached.await()
        // The folder copy waits at its second file; the extraction queues behind it.
        assertEquals("resolve {\"files\":1,\"bytes\":5,\"fraction\":null}", Js.call("BridebexArchive", "progress", args("f")))
        Js.timeoutMs = 300
        assertEquals(null, extract("a.zip", ArchiveSamples.zip(standard)))
        assertEquals("resolve {\"files\":0,\"bytes\":0,\"fraction\":null}", Js.call("BridebexArchive", "progress", args("t-a.zip")))
        assertEquals("return null", Js.call("BridebexArchive", "cancel", args("t-a.zip")))
        gate.countDown()
        val lines = settled("!wait 10", count = 2)
        assertEquals("a.txt, sub/b.txt | ", listing(lines[0]))
        assertEquals("reject archive_cancelled Archive import failed.", lines[1])
        assertEquals("resolve {\"files\":0,\"bytes\":0,\"fraction\":null}", Js.call("BridebexArchive", "progress", args("f")))
    }

    /** A folder "Trip" with two files, system litter and a nested folder, shared as a SAF tree. */
    private fun tree(): Uri {
        val trip = File(temp.root, "Trip").apply { mkdirs() }
        File(trip, "a.txt").writeText("alpha")
        File(trip, ".DS_Store").writeText("x")
        File(trip, "sub").mkdirs()
        File(trip, "sub/b.txt").writeText("beta")
        FolderProvider.base = temp.root
        Robolectric.setupContentProvider(FolderProvider::class.java, FolderProvider.AUTHORITY)
        return DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "Trip")
    }

    /** A file manager's documents provider over a real folder: document ids are paths under base. */
    class FolderProvider : ContentProvider() {
        companion object {
            const val AUTHORITY = "dev.bridebex.test.folders"
            lateinit var base: File
            var gate: CountDownLatch? = null
            val reached = CountDownLatch(1)
        }

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            val id = DocumentsContract.getDocumentId(uri)
            val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
            val rows = if (uri.lastPathSegment == "children") File(base, id).listFiles()!!.sorted() else listOf(File(base, id))
            return MatrixCursor(columns).apply {
                for (file in rows) addRow(columns.map { column ->
                    when (column) {
                        Document.COLUMN_DOCUMENT_ID -> file.relativeTo(base).path
                        Document.COLUMN_DISPLAY_NAME -> file.name
                        Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else "text/plain"
                        Document.COLUMN_SIZE -> file.length()
                        else -> null
                    }
                })
            }
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File(base, DocumentsContract.getDocumentId(uri))
            if (file.name == "b.txt") gate?.let { reached.countDown(); it.await() }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
