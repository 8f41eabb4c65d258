/*
 * Reads a RAR5 archive through libarchive one header at a time, turning each header into a
 * BundleEntry and passing it to the visitor. Each entry's content lambda reads from the same
 * native reader through one shared direct buffer and copy array, so it yields data for whichever
 * entry the reader is currently on. A false return from the visitor stops the walk. Archive errors
 * become BundleFailure when libarchive has seen encrypted entries and IOException otherwise, and
 * the reader is freed in every case.
 */
package dev.bridebex.evo.archive

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.text.Charsets
import me.zhanghai.android.libarchive.Archive
import me.zhanghai.android.libarchive.ArchiveEntry
import me.zhanghai.android.libarchive.ArchiveException

/**
 * RAR5 source backed by libarchive. Each entry is handed to the visitor with a
 * stream that copies the entry's data into the given output.
 */
object LibArchiveRar5 : Rar5Source {
    /**
     * Only these bits of the entry mode carry the file type.
     */
    private const val AE_IFMT = 0xF000
    private const val AE_IFREG = 0x8000
    private const val AE_IFLNK = 0xA000
    private const val AE_IFDIR = 0x4000

    @Throws(BundleFailure::class, IOException::class)
    override fun read(archive: File, visit: BundleEntryVisitor) {
        val reader = Archive.readNew()
        try {
            Archive.readSupportFormatRar5(reader)
            val path = archive.path.toByteArray(Charsets.UTF_8)
            Archive.readOpenFileName(reader, path, 65536)
            val buffer = ByteBuffer.allocateDirect(65536)
            val chunk = ByteArray(65536)
            while (true) {
                val entry = Archive.readNextHeader(reader)
                if (entry == 0L) break
                // Masking drops the permission bits, so a mode of 0x81A4 masks to 0x8000 and maps
                // to FILE.
                val type = when (ArchiveEntry.filetype(entry) and AE_IFMT) {
                    AE_IFREG -> BundleEntryType.FILE
                    AE_IFDIR -> BundleEntryType.DIRECTORY
                    AE_IFLNK -> BundleEntryType.LINK
                    else -> BundleEntryType.OTHER
                }
                // Null when the header records no size.
                val size = if (ArchiveEntry.sizeIsSet(entry)) ArchiveEntry.size(entry) else null
                val entryPath = ArchiveEntry.pathname(entry)
                // A header without a pathname produces an empty name.
                val name = entryPath?.let(BundleEntryPolicy::decodeName).orEmpty()
                val keep = visit.entry(BundleEntry(
                    name = name,
                    type = type,
                    declaredSize = size,
                    encrypted = ArchiveEntry.isEncrypted(entry),
                    content = { output: OutputStream ->
                        while (true) {
                            // Clearing before each call and flipping after it exposes exactly the
                            // bytes this call added, and a call that adds none ends the entry's
                            // data.
                            buffer.clear()
                            Archive.readData(reader, buffer)
                            buffer.flip()
                            if (!buffer.hasRemaining()) break
                            val read = buffer.remaining()
                            // The direct buffer has no backing array the stream can write, so its
                            // bytes are copied into chunk first; read never exceeds 65536, the
                            // size of both.
                            buffer.get(chunk, 0, read)
                            output.write(chunk, 0, read)
                        }
                    },
                ))
                if (!keep) break
            }
        } catch (error: ArchiveException) {
            // This check runs before wrapping the error, so a failure on an archive with encrypted
            // entries surfaces as BundleFailure and not as a plain IOException.
            if (Archive.readHasEncryptedEntries(reader) > 0) {
                throw BundleFailure("archive_encrypted")
            }
            throw IOException(error)
        } finally {
            // Also runs after an early break or an exception, so the native reader is always
            // released.
            Archive.free(reader)
        }
    }
}
