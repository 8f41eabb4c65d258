package dev.bridebex.evo.scanner

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistence for a scan session's pages: source JPEGs, rendered pages and a
 * JSON state file live in [dir]. Any page whose entries are missing or
 * malformed is dropped on load rather than resurfacing as a broken thumbnail.
 */
class ScanSessionStore(val dir: File) {

    /**
     * The state file shares dir with the page files, and pruneUnreferenced always keeps it by
     * name.
     */
    private val stateFile = File(dir, "pages.json")

    /** Creates the directory if missing. */
    fun ensure(): ScanSessionStore = apply { dir.mkdirs() }

    fun clear() {
        dir.deleteRecursively()
    }

    /**
     * Source files have no extension. toPage only checks that the named file exists.
     */
    fun newSourceFile(): File = File(ensure().dir, "src-${java.util.UUID.randomUUID()}")

    fun file(name: String): File = File(dir, name)

    /**
     * The name carries [ScanPage.revision], so a new render never overwrites
     * the file of an older one; stale files are removed by [pruneUnreferenced].
     */
    fun renderedFileName(page: ScanPage): String = "page-${page.id}-r${page.revision}.jpg"

    fun save(snapshot: ScanSnapshot) {
        ensure()
        val json = JSONObject()
            .put(
                "pages",
                JSONArray().apply {
                    snapshot.pages.forEach { put(it.toJson()) }
                },
            )
            .put("pending", snapshot.pending?.toJson() ?: JSONObject.NULL)

        // Write-to-temp then rename: a crash mid-write leaves the previous
        // complete state file untouched.
        val temp = File(dir, "pages.json.tmp")
        temp.writeText(json.toString())
        // renameTo can fail when the target exists, so the old file is deleted and the rename
        // retried. A crash between the two leaves only the .tmp file, and load then starts a fresh
        // session.
        if (!temp.renameTo(stateFile)) {
            stateFile.delete()
            temp.renameTo(stateFile)
        }
    }

    /** An absent or unreadable file is a fresh session, never an error. */
    fun load(): ScanSnapshot {
        if (!stateFile.isFile) return ScanSnapshot(emptyList(), null)
        return try {
            val json = JSONObject(stateFile.readText())
            // Bad entries are dropped one by one, so a single malformed page does not lose the
            // rest.
            val pages = json.optJSONArray("pages")
                ?.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        array.optJSONObject(i)?.toPage()
                    }
                }
                .orEmpty()
            val pending = json.optJSONObject("pending")?.toPage()
            ScanSnapshot(pages, pending)
        } catch (e: Exception) {
            ScanSnapshot(emptyList(), null)
        }
    }

    /**
     * Deletes every file in [dir] that the snapshot does not reference — source
     * JPEGs of removed pages, stale renders of edited ones — except the state
     * file and files ending in ".tmp".
     */
    fun pruneUnreferenced(snapshot: ScanSnapshot) {
        val keep = mutableSetOf(stateFile.name)
        // The pending page's source and render count as referenced too.
        for (page in snapshot.pages + listOfNotNull(snapshot.pending)) {
            keep.add(page.sourceName)
            page.rendered?.let { keep.add(it.fileName) }
        }
        dir.listFiles()?.forEach { file ->
            if (file.name !in keep && !file.name.endsWith(".tmp")) {
                file.delete()
            }
        }
    }

    private fun ScanPage.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("source", sourceName)
        .put("corners", JSONArray().apply { corners.forEach { put(it.toDouble()) } })
        .put("rotation", rotation)
        .put("filter", filter.key)
        .put("revision", revision)
        .put("detected", detected)
        .put(
            "rendered",
            rendered?.let {
                JSONObject()
                    .put("file", it.fileName)
                    .put("revision", it.revision)
                    .put("width", it.width)
                    .put("height", it.height)
                    .put("gray", it.gray)
                    .put("bytes", it.bytes)
            } ?: JSONObject.NULL,
        )

    private fun JSONObject.toPage(): ScanPage? {
        val source = optString("source")
        if (source.isEmpty() || !File(dir, source).isFile) return null
        val cornerArray = optJSONArray("corners") ?: return null
        // Exactly 8 values are required. Missing or non-numeric entries become 0, and all are
        // clamped into 0..1.
        if (cornerArray.length() != 8) return null
        val corners = FloatArray(8) { i ->
            cornerArray.optDouble(i, 0.0).toFloat().coerceIn(0f, 1f)
        }
        val rendered = optJSONObject("rendered")?.let { r ->
            val fileName = r.optString("file")
            if (fileName.isEmpty() || !File(dir, fileName).isFile) {
                null // Render file missing: keep the page without it.
            } else {
                RenderedPage(
                    fileName = fileName,
                    revision = r.optInt("revision", -1),
                    width = r.optInt("width"),
                    height = r.optInt("height"),
                    gray = r.optBoolean("gray"),
                    bytes = r.optLong("bytes"),
                )
            }
        }
        return ScanPage(
            id = optString("id").ifEmpty { java.util.UUID.randomUUID().toString() },
            sourceName = source,
            corners = corners,
            rotation = ScanGeometry.normalize(optInt("rotation", 0)),
            filter = ScanFilter.from(optString("filter")),
            revision = optInt("revision", 0),
            detected = optBoolean("detected", false),
            rendered = rendered,
        )
    }
}
