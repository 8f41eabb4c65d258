package dev.bridebex.evo.archive

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/** Naming rules shared by the archive readers and the folder copy. */
object BundleEntryPolicy {
    /** The extensions of the formats that `formats` lists, compound ones first. */
    private val ARCHIVE_SUFFIXES = listOf(
        ".tar.gz", ".tar.bz2", ".tar.xz",
        ".zip", ".tar", ".gz", ".tgz", ".bz2", ".xz", ".7z", ".rar",
    )

    /** Folders and files that operating systems leave behind. */
    private val NOISE = setOf(
        "__macosx", ".ds_store", "thumbs.db", "desktop.ini", ".spotlight-v100", ".trashes",
        ".fseventsd", "\$recycle.bin", "system volume information",
    )

    private val DRIVE = Regex("^[A-Za-z]:")

    /** Windows zips from the app's users carry names in the Chinese code page. */
    private val LEGACY: Charset = Charset.forName("GBK")

    /** The archive's name without folders and without its archive extension: "photos.tar.gz" is "photos". */
    fun rootName(displayName: String): String {
        val name = displayName.substringAfterLast('/').substringAfterLast('\\')
        val suffix = ARCHIVE_SUFFIXES.firstOrNull { name.endsWith(it, ignoreCase = true) }
        val stem = if (suffix == null) name else name.dropLast(suffix.length)
        return stem.ifBlank { name }
    }

    /**
     * The path's components, "/" and "\" both separating; "." and empty components drop out.
     * Null for an unsafe path: empty, absolute, a drive letter, "..", or a NUL character.
     */
    fun safeComponents(path: String): List<String>? {
        if (path.isEmpty() || path.startsWith("/") || path.startsWith("\\") || DRIVE.containsMatchIn(path)) return null
        if (path.contains('\u0000')) return null
        val components = path.split('/', '\\').filter { it.isNotEmpty() && it != "." }
        if (components.isEmpty() || components.any { it == ".." }) return null
        return components
    }

    /** System litter: any component such as `__MACOSX` or `.DS_Store`, or an AppleDouble `._` file. */
    fun isNoise(components: List<String>): Boolean =
        components.any { it.lowercase() in NOISE } || components.lastOrNull()?.startsWith("._") == true

    /** Whether the file name has the extension of a format that is unpacked. */
    fun isArchive(name: String): Boolean =
        ARCHIVE_SUFFIXES.any { name.length > it.length && name.endsWith(it, ignoreCase = true) }

    /** UTF-8 when the bytes are valid UTF-8, else the legacy Chinese code page. */
    fun decodeName(raw: ByteArray): String = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(raw))
            .toString()
    } catch (_: CharacterCodingException) {
        String(raw, LEGACY)
    }
}
