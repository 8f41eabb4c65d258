/*
 * Unpacks an archive file into a destination folder and returns a manifest of the extracted files
 * and the skipped entries, unpacking archives found inside it as well. read picks a format reader
 * from the leading bytes. Each reader turns its entries into BundleEntry values and passes them to
 * accept, which applies the path, type, count, size and encryption rules and writes the content
 * through BoundedOutput. BoundedOutput counts every written byte against totals shared by all
 * nesting levels. The counters and lists are instance fields that nothing resets, so a second
 * extract call on the same instance adds to the first call's results.
 */
package dev.bridebex.evo.archive

import com.github.junrar.Archive
import com.github.junrar.exception.RarException
import com.github.junrar.exception.UnsupportedRarEncryptedException
import com.github.junrar.exception.UnsupportedRarVersionException
import com.github.junrar.rarfile.FileHeader
import org.apache.commons.compress.MemoryLimitException
import org.apache.commons.compress.PasswordRequiredException
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * The callbacks are polled during extraction: isCancelled is checked for each entry and for each
 * write, and memoryIsLow is checked after about every MiB written. onProgress receives the file
 * count and bytes written, and this class always passes a null fraction. Without rar5, RAR5
 * archives fail as archive_format.
 */
class BundleExtractor(
    private val limits: BundleLimits = BundleLimits(),
    private val isCancelled: () -> Boolean = { false },
    private val memoryIsLow: () -> Boolean = { false },
    private val onProgress: (files: Int, bytes: Long, fraction: Double?) -> Unit = { _, _, _ -> },
    private val rar5: Rar5Source? = null,
) {
    // Extracted non-archive files from every nesting level; nested archives are kept out of this
    // list.
    private val files = ArrayList<BundleFile>()
    private val skipped = ArrayList<BundleSkip>()
    // Bytes actually written to disk across all levels. Both the total limit and the ratio limit
    // are checked against this value.
    private var totalBytes = 0L
    // Running sum of the declared sizes of every entry visited, including directories and skipped
    // entries.
    private var declaredBytes = 0L
    // totalBytes at the last progress report, used to throttle reports to one per MiB.
    private var lastReported = 0L
    // Size of the outermost archive only, so the ratio check for nested archives also compares
    // against the outer file.
    private var archiveBytes = 0L
    // Whether the archive level currently being read has produced at least one entry. It decides
    // between failing as unreadable and recording a damaged skip.
    private var sawContent = false

    fun extract(archive: File, displayName: String, destination: File): BundleManifest {
        archiveBytes = archive.length()
        destination.mkdirs()
        val root = BundleEntryPolicy.rootName(displayName)
        try {
            unpack(archive, displayName, destination, emptyList(), 0)
        } catch (failure: MemoryLimitException) {
            throw BundleFailure("archive_memory", failure)
        } catch (failure: OutOfMemoryError) {
            // Heap exhaustion while decompressing is reported as a memory failure.
            throw BundleFailure("archive_memory", failure)
        }
        // An empty result is explained where possible: an encrypted skip wins, then "nothing was
        // readable". If entries were seen but every one was skipped, an empty manifest is
        // returned.
        if (files.isEmpty()) {
            if (skipped.any { it.reason == "encrypted" }) throw BundleFailure("archive_encrypted")
            if (!sawContent) throw BundleFailure("archive_unreadable")
        }
        return BundleManifest(root, unwrapped(files, root), skipped.toList())
    }

    /** When every file sits under a folder named like the archive root, strip
     *  that folder once so items appear at the top level. */
    private fun unwrapped(list: List<BundleFile>, root: String): List<BundleFile> {
        if (list.isEmpty()) return list
        // Example: with root "photos", folders ["Photos","a"] and ["photos"] become ["a"] and [].
        // A single file with no folders makes the check false and leaves the list unchanged.
        val single = list.all { it.folders.firstOrNull()?.equals(root, ignoreCase = true) == true }
        if (!single) return list
        return list.map { it.copy(folders = it.folders.drop(1)) }
    }

    private fun checkCancelled() {
        if (isCancelled()) throw BundleFailure("archive_cancelled")
    }

    // Reads one archive level. Nested archives are only collected while the entries are read, and
    // they are unpacked after the reader has closed. Library errors are turned into BundleFailure
    // codes or a damaged skip.
    private fun unpack(archive: File, name: String, destination: File, folders: List<String>, nesting: Int) {
        val nested = mutableListOf<Pair<BundleFile, List<String>>>()
        val callback = BundleEntryVisitor { entry -> accept(entry, name, destination, folders, nested) }
        try {
            read(archive, name, callback)
        } catch (failure: BundleFailure) {
            // Rethrown first so that a BundleFailure keeps its code and is never caught by the
            // broader catches below.
            throw failure
        } catch (failure: MemoryLimitException) {
            throw failure // handled in extract()
        } catch (failure: PasswordRequiredException) {
            throw BundleFailure("archive_encrypted")
        } catch (_: RarException) {
            // Errors after some entries were read keep the partial results and record the archive
            // as damaged.
            damagedOrUnreadable(name)
        } catch (_: IOException) {
            damagedOrUnreadable(name)
        } catch (_: RuntimeException) {
            damagedOrUnreadable(name)
        } catch (_: NoClassDefFoundError) {
            // A missing decoder class at runtime means the format cannot be read here.
            throw BundleFailure("archive_unreadable")
        }

        for ((nestedFile, nestedFolders) in nested) {
            val nestedName = BundleEntryPolicy.rootName(nestedFile.name)
            // The skip path is the nested archive's entry components within its own containing
            // archive, not the full folder chain.
            val path = nestedFolders.joinToString("/")
            // The outer archive is nesting 0. With maxNesting 2, archives found at levels 0 and 1
            // are unpacked, and those found at level 2 are deleted and skipped.
            if (nesting >= limits.maxNesting) {
                nestedFile.file.delete()
                skipped += BundleSkip(path, "nestedTooDeep")
                continue
            }
            // Unpack next to the nested archive under a unique folder name.
            val nestedDestination = File(nestedFile.file.parentFile, "$nestedName.unpacked-${UUID.randomUUID()}")
            // The counts are saved so that a failed inner archive can be turned into a single skip
            // record.
            val countBefore = files.size
            val skippedBefore = skipped.size
            val contentBefore = sawContent
            try {
                nestedDestination.mkdirs()
                sawContent = false // judge the inner archive on its own contents
                // The inner files are placed under the nested archive's folders plus its own root
                // name.
                unpack(nestedFile.file, nestedFile.name, nestedDestination, nestedFile.folders + nestedName, nesting + 1)
            } catch (failure: BundleFailure) {
                val reason = when (failure.code) {
                    "archive_encrypted" -> "encrypted"
                    "archive_format", "archive_unreadable" -> "damaged"
                    else -> throw failure // any other failure aborts the whole extraction
                }
                // Drops the entries the failed inner archive added to the lists. Only the lists
                // are trimmed here.
                while (files.size > countBefore) files.removeAt(files.size - 1)
                while (skipped.size > skippedBefore) skipped.removeAt(skipped.size - 1)
                skipped += BundleSkip(path, reason)
            }
            // Restores the outer level's flag after the inner level changed it.
            sawContent = contentBefore
            // The nested archive file is removed whether it was unpacked or skipped, so only its
            // contents remain.
            nestedFile.file.delete()
        }
    }

    private fun damagedOrUnreadable(name: String) {
        if (!sawContent) throw BundleFailure("archive_unreadable")
        skipped += BundleSkip(name, reason = "damaged")
    }

    // Handles one entry from any reader. Every shown path returns true, so the listing ends only
    // through a thrown BundleFailure or the end of the archive.
    private fun accept(
        entry: BundleEntry,
        archiveName: String,
        destination: File,
        folders: List<String>,
        nested: MutableList<Pair<BundleFile, List<String>>>,
    ): Boolean {
        checkCancelled()
        sawContent = true
        // A nameless entry, such as the single payload of a gzip file, is reported under the
        // archive name.
        val path = entry.name.ifEmpty { archiveName }
        entry.declaredSize?.let { declared ->
            // Reject archives whose declared sizes add up far beyond the budget;
            // the bytes actually written are bounded by BoundedOutput.
            declaredBytes += maxOf(0L, declared)
            if (declaredBytes > limits.maxTotalBytes * 2) throw BundleFailure("archive_too_large")
        }

        if (entry.type == BundleEntryType.DIRECTORY) return true
        val components = BundleEntryPolicy.safeComponents(entry.name) ?: run {
            skipped += BundleSkip(path, "unsafePath")
            return true
        }
        // Noise entries are dropped without a skip record.
        if (BundleEntryPolicy.isNoise(components)) return true
        when (entry.type) {
            BundleEntryType.FILE -> Unit
            BundleEntryType.LINK -> {
                skipped += BundleSkip(path, "link")
                return true
            }
            else -> {
                skipped += BundleSkip(path, "notAFile")
                return true
            }
        }
        if (components.size > limits.maxPathDepth) {
            skipped += BundleSkip(path, "tooDeep")
            return true
        }
        if (entry.encrypted) {
            skipped += BundleSkip(path, "encrypted")
            return true
        }
        val declared = entry.declaredSize
        if (declared != null) {
            // Example: maxTotalBytes 100, totalBytes 60 and declared 50 give 110, which aborts the
            // whole extraction instead of skipping the entry.
            if (declared > limits.maxTotalBytes || totalBytes + declared > limits.maxTotalBytes) {
                throw BundleFailure("archive_too_large")
            }
            // A file larger than the per-file limit but still within the total budget is only
            // skipped.
            if (declared > limits.maxFileBytes) {
                skipped += BundleSkip(path, "tooLarge")
                return true
            }
        }
        // Pending nested archives of this level count toward maxFiles along with the files from
        // every level.
        if (files.size + nested.size >= limits.maxFiles) throw BundleFailure("archive_too_many_files")

        var directory = destination
        components.dropLast(1).forEach { directory = File(directory, it) }
        // mkdirs fails, for example, when a file already holds the folder's name; the entry is
        // then skipped as unsafePath.
        if (!directory.isDirectory && !directory.mkdirs()) {
            skipped += BundleSkip(path, "unsafePath")
            return true
        }
        // The file is created up front under a free name, so an entry never overwrites an earlier
        // one.
        val output = createUnique(directory, components.last())
        val fileStream = FileOutputStream(output)
        val bounded = BoundedOutput(fileStream)
        var ioFailure: IOException? = null
        val ok = try {
            // use closes BoundedOutput, which also closes the file stream.
            bounded.use { entry.content(it) }
            true
        } catch (failure: BundleFailure) {
            output.delete()
            throw failure
        } catch (failure: OutOfMemoryError) {
            output.delete()
            throw failure // reported as archive_memory by extract()
        } catch (failure: MemoryLimitException) {
            output.delete()
            throw failure // reported as archive_memory by extract()
        } catch (failure: IOException) {
            ioFailure = failure
            false
        } catch (_: RuntimeException) {
            // A corrupt entry is skipped so the rest of the archive can still be extracted.
            false
        }
        if (!ok) {
            output.delete()
            // Our own violations were recorded before they were thrown.
            bounded.failure?.let { throw it }
            val failure = ioFailure
            // With no I/O failure, the failure came from the RuntimeException catch.
            if (failure == null) {
                skipped += BundleSkip(path, "damaged")
                return true
            }
            // Encryption may surface as an I/O failure with the real reason in
            // the cause; a full disk is reported rather than treated as damage.
            when {
                isEncryptionError(failure) -> skipped += BundleSkip(path, "encrypted")
                failure.message?.contains("No space left", ignoreCase = true) == true ->
                    throw BundleFailure("archive_no_space")
                else -> skipped += BundleSkip(path, "damaged")
            }
            return true
        }
        // Example: declared 1000 but only 600 bytes written means the entry was truncated. Output
        // longer than declared is bounded only by BoundedOutput.
        if (output.length() < (declared ?: 0L)) {
            output.delete()
            skipped += BundleSkip(path, "damaged")
            return true
        }
        // The recorded name can differ from the entry name when createUnique had to pick another
        // one, and the size is taken from the file on disk.
        val recorded = BundleFile(output, output.name, folders + components.dropLast(1), output.length())
        // Archives found by name are set aside for unpack to open once this level is read.
        if (BundleEntryPolicy.isArchive(output.name)) nested += recorded to components
        else files += recorded
        report()
        return true
    }

    /** Encryption errors may arrive directly or as the immediate cause. */
    private fun isEncryptionError(error: IOException): Boolean =
        error is PasswordRequiredException || error.cause is PasswordRequiredException

    // Example: if "report.pdf" exists, "report 2.pdf" and then "report 3.pdf" are tried. For
    // ".env" the dot is at 0, so the stem is ".env" and the tries are ".env 2" and so on.
    // createNewFile claims the name atomically.
    private fun createUnique(directory: File, name: String): File {
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        for (attempt in 1..10000) {
            val candidate = File(directory, if (attempt == 1) name else "$stem $attempt$ext")
            val created = try {
                candidate.createNewFile()
            } catch (failure: IOException) {
                if (failure.message?.contains("No space left", ignoreCase = true) == true)
                    throw BundleFailure("archive_no_space")
                throw BundleFailure("archive_unreadable")
            }
            if (created) return candidate
        }
        throw BundleFailure("archive_unreadable")
    }

    private fun report() {
        lastReported = totalBytes
        onProgress(files.size, totalBytes, null)
    }

    // A single read fills up to 300 bytes. Each length check makes sure a match comes from the
    // file and not from the zero fill, and an empty file reads -1 and falls through to unreadable.
    private fun read(archive: File, name: String, visit: BundleEntryVisitor) {
        val head = ByteArray(300)
        val read = archive.inputStream().use { it.read(head) }
        when {
            // Either of two four-byte prefixes selects ZIP.
            read >= 4 && head.startsWith(0x50, 0x4B, 0x03, 0x04) ||
                read >= 4 && head.startsWith(0x50, 0x4B, 0x05, 0x06) ->
                readZip(archive, visit)

            read >= 6 && head.startsWith(0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C) ->
                readSevenZ(archive, visit)

            // This prefix is checked before the next one because both share their first six bytes
            // and differ from the seventh on.
            read >= 8 && head.startsWith(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00) ->
                readRar5(archive, visit)

            read >= 7 && head.startsWith(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00) ->
                readRar(archive, visit)

            // The true flag makes the decompressor read concatenated streams. For XZ, the last
            // argument caps decoder memory in KiB, and going over it raises MemoryLimitException.
            read >= 2 && head.startsWith(0x1F, 0x8B) ->
                readCompressed(archive, name, visit) { GzipCompressorInputStream(it, true) }

            read >= 3 && head.startsWith(0x42, 0x5A, 0x68) ->
                readCompressed(archive, name, visit) { BZip2CompressorInputStream(it, true) }

            read >= 6 && head.startsWith(0xFD, 0x37, 0x7A, 0x58, 0x5A, 0x00) ->
                readCompressed(archive, name, visit) {
                    XZCompressorInputStream(it, true, limits.maxDictionaryKb)
                }

            isTarHeader(head, read) ->
                archive.inputStream().buffered().use { readTar(it, visit) }

            else -> throw BundleFailure("archive_unreadable")
        }
    }

    // Callers guarantee enough bytes: head always has 300, and the read count is checked before
    // each call.
    private fun ByteArray.startsWith(vararg values: Int): Boolean =
        values.indices.all { this[it] == values[it].toByte() }

    /** Plain tar has its signature 257 bytes in, so it is checked after the
     *  formats identified by leading magic bytes. */
    private fun isTarHeader(head: ByteArray, read: Int): Boolean =
        read >= 262 && String(head, 257, 5, Charsets.ISO_8859_1) == "ustar"

    // ZipFile needs random access, so it reads through the FileInputStream's channel.
    private fun readZip(archive: File, visit: BundleEntryVisitor) {
        archive.inputStream().use { stream ->
            ZipFile.builder().setSeekableByteChannel(stream.channel).get().use { zip ->
                for (entry in zip.entries) {
                    val type = when {
                        entry.isDirectory -> BundleEntryType.DIRECTORY
                        entry.isUnixSymlink -> BundleEntryType.LINK
                        else -> BundleEntryType.FILE
                    }
                    val keep = visit.entry(
                        BundleEntry(
                            name = BundleEntryPolicy.decodeName(entry.rawName),
                            type = type,
                            declaredSize = entry.size.takeIf { it >= 0 },
                            encrypted = entry.generalPurposeBit.usesEncryption(),
                        ) { output ->
                            if (!zip.canReadEntryData(entry)) throw IOException("unsupported entry")
                            zip.getInputStream(entry).use { copy(it, output) }
                        },
                    )
                    if (!keep) break
                }
            }
        }
    }

    // The memory limit is in KiB, and a larger requirement raises MemoryLimitException. The
    // content lambda reads from the archive's current entry, so it works only while that entry is
    // being visited.
    private fun readSevenZ(archive: File, visit: BundleEntryVisitor) {
        archive.inputStream().use { stream ->
            SevenZFile.builder()
                .setSeekableByteChannel(stream.channel)
                .setMaxMemoryLimitKiB(limits.maxDictionaryKb)
                .get().use { sevenZ ->
                    while (true) {
                        val entry = sevenZ.nextEntry ?: break
                        val attributes = if (entry.hasWindowsAttributes) entry.windowsAttributes else 0
                        // Windows attributes shift the Unix mode into the high word.
                        val mode = (attributes ushr 16) and 0xF000
                        val type = when {
                            // Anti-items are treated as directories so that accept ignores them.
                            entry.isDirectory || entry.isAntiItem -> BundleEntryType.DIRECTORY
                            mode == 0xA000 -> BundleEntryType.LINK
                            else -> BundleEntryType.FILE
                        }
                        val keep = visit.entry(
                            BundleEntry(
                                name = entry.name.orEmpty(),
                                type = type,
                                declaredSize = if (entry.hasStream()) entry.size else null,
                                encrypted = false,
                            ) { output ->
                                val buffer = ByteArray(CHUNK)
                                // hasStream does not change during the loop; the loop ends when
                                // read returns -1 at the end of the entry.
                                while (entry.hasStream()) {
                                    val count = sevenZ.read(buffer, 0, buffer.size)
                                    if (count < 0) break
                                    output.write(buffer, 0, count)
                                }
                            },
                        )
                        if (!keep) break
                    }
                }
        }
    }

    // Reads RAR archives whose signature differs from RAR5 through junrar, and maps its
    // constructor errors to failure codes.
    private fun readRar(archive: File, visit: BundleEntryVisitor) {
        val rar = try {
            Archive(archive)
        } catch (_: UnsupportedRarVersionException) {
            throw BundleFailure("archive_format")
        } catch (_: UnsupportedRarEncryptedException) {
            throw BundleFailure("archive_encrypted")
        } catch (_: RarException) {
            throw BundleFailure("archive_unreadable")
        }
        rar.use {
            if (rar.isPasswordProtected) throw BundleFailure("archive_encrypted")
            for (header: FileHeader in rar.fileHeaders) {
                val keep = visit.entry(
                    BundleEntry(
                        name = header.fileName.orEmpty(),
                        type = if (header.isDirectory) BundleEntryType.DIRECTORY else BundleEntryType.FILE,
                        declaredSize = header.fullUnpackSize,
                        encrypted = header.isEncrypted,
                    ) { stream ->
                        // junrar wraps whatever the output throws in a RarException. Our own limits
                        // and cancellation, and I/O failures, are rethrown unwrapped, as the other
                        // formats throw them.
                        try {
                            rar.extractFile(header, stream)
                        } catch (failure: RarException) {
                            // Example: a BundleFailure("archive_ratio") from BoundedOutput,
                            // wrapped in a RarException, comes out as the BundleFailure itself.
                            throw failure.cause as? BundleFailure ?: failure.cause as? IOException ?: failure
                        }
                    },
                )
                if (!keep) break
            }
        }
    }

    // Encryption is scanned from the file on its own, and entries are matched to that scan by
    // their position.
    private fun readRar5(archive: File, visit: BundleEntryVisitor) {
        val encryption = Rar5Encryption.scan(archive)
        // Encrypted headers leave nothing to list.
        if (encryption.isWhollyEncrypted) throw BundleFailure("archive_encrypted")
        // RAR5 can only be read through an injected decoder.
        val reader = rar5 ?: throw BundleFailure("archive_format")
        // Starts at -1 so that the first entry gets index 0.
        var index = -1
        reader.read(archive) { entry ->
            index++
            visit.entry(
                BundleEntry(
                    entry.name,
                    entry.type,
                    entry.declaredSize,
                    entry.encrypted || index in encryption.encrypted,
                    entry.content,
                ),
            )
        }
    }

    // Handles single-stream compressors. A tar stream inside is listed entry by entry, and
    // anything else becomes one file named after the archive.
    private fun readCompressed(
        archive: File,
        name: String,
        visit: BundleEntryVisitor,
        open: (InputStream) -> InputStream,
    ) {
        FileInputStream(archive).buffered().use { raw ->
            // Closing the decompressor frees its inflater or decoder memory now, not at garbage
            // collection.
            open(raw).buffered(CHUNK).use { compressed ->
                // Peek at the decompressed head to tell a tar stream from a single file.
                compressed.mark(600)
                val head = ByteArray(300)
                var read = 0
                // Loops because a single read may return fewer bytes than asked for.
                while (read < head.size) {
                    val count = compressed.read(head, read, head.size - read)
                    if (count < 0) break
                    read += count
                }
                compressed.reset()
                if (isTarHeader(head, read)) {
                    readTar(compressed, visit)
                } else {
                    // The size is unknown before decompressing, so only BoundedOutput limits this
                    // entry.
                    visit.entry(
                        BundleEntry(
                            name = BundleEntryPolicy.rootName(name),
                            type = BundleEntryType.FILE,
                            declaredSize = null,
                            encrypted = false,
                        ) { output -> copy(compressed, output) },
                    )
                }
            }
        }
    }

    // ISO-8859-1 maps each name byte to one char, so the raw bytes can be recovered and decoded by
    // the policy.
    private fun readTar(input: InputStream, visit: BundleEntryVisitor) {
        TarArchiveInputStream(input, "ISO-8859-1").use { tar ->
            while (true) {
                val entry = tar.nextEntry ?: break
                val type = when {
                    entry.isDirectory -> BundleEntryType.DIRECTORY
                    // Hard links are skipped along with symbolic links.
                    entry.isSymbolicLink || entry.isLink -> BundleEntryType.LINK
                    entry.isFile -> BundleEntryType.FILE
                    else -> BundleEntryType.OTHER
                }
                val keep = visit.entry(
                    BundleEntry(
                        name = if (entry.name.any { it.code > 0xFF }) entry.name
                        else BundleEntryPolicy.decodeName(entry.name.toByteArray(Charsets.ISO_8859_1)),
                        type = type,
                        declaredSize = entry.size,
                        encrypted = false,
                    ) { output -> copy(tar, output) },
                )
                if (!keep) break
            }
        }
    }

    private fun copy(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(CHUNK)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            output.write(buffer, 0, count)
        }
    }

    /**
     * Every byte that reaches the disk is counted here: cancellation is polled
     * during the copy, and the size and ratio limits are enforced before the
     * bytes are written.
     */
    private inner class BoundedOutput(private val target: OutputStream) : OutputStream() {
        /**
         * Bytes written to this one file; totalBytes covers every file.
         */
        private var written = 0L
        /**
         * Read by accept after a failed copy, so that limits wrapped by a library still abort the
         * run.
         */
        var failure: BundleFailure? = null

        private fun fail(code: String): Nothing {
            val violation = BundleFailure(code)
            failure = violation
            throw violation
        }

        /**
         * Single bytes go through the array path so the same checks apply to them.
         */
        override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            if (isCancelled()) fail("archive_cancelled")
            // The limits are checked before the write, so no file goes past them on disk.
            if (totalBytes + length > limits.maxTotalBytes || written + length > limits.maxFileBytes)
                fail("archive_too_large")
            val produced = totalBytes + length
            // Integer ratio of bytes produced to outer archive size. Example: 150,000,001 bytes
            // from a 1,000,000-byte archive gives 150, which fails if maxRatio is 100 and the
            // grace is exceeded. maxOf avoids dividing by zero for an empty archive file.
            if (produced > limits.ratioGraceBytes && produced / maxOf(archiveBytes, 1L) > limits.maxRatio)
                fail("archive_ratio")
            target.write(bytes, offset, length)
            written += length
            totalBytes += length
            // 1 shl 20 is 1 MiB, so progress and the memory check run about once per MiB written.
            if (totalBytes - lastReported >= 1 shl 20) {
                if (memoryIsLow()) {
                    // Stop while memory is low.
                    fail("archive_memory")
                }
                report()
            }
        }

        override fun close() = target.close()
    }

    // Buffer size used for copying and for the decompressed-stream buffer that holds the peek
    // mark.
    private companion object { const val CHUNK = 64 * 1024 }
}
