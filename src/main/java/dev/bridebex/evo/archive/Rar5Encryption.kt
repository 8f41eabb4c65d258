/*
 * Walks a RAR5 file's block headers directly from disk, without unpacking anything, to find which
 * file headers carry a type-1 extra record and whether an archive encryption header appears. The
 * scan starts after the 8-byte signature. For each block it reads a short prefix to get the header
 * size, reads the header, decodes its type, flags and optional extra and data sizes, then skips
 * the data area to reach the next block. Any malformed, oversized or truncated structure ends the
 * scan and returns what was collected so far, and an IOException returns an empty result. Cursor
 * decodes the variable-length integers used by every field.
 */
package dev.bridebex.evo.archive

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

data class Rar5Encryption(
    val headersEncrypted: Boolean = false,
    val encrypted: Set<Int> = emptySet(),
    val entries: Int = 0,
    val files: Int = 0,
) {
    /**
     * With headers readable and no counted files this is false. Indices in encrypted also include
     * headers that files does not count, so the size is compared with >= rather than ==.
     */
    val isWhollyEncrypted: Boolean
        get() = headersEncrypted || files > 0 && encrypted.size >= files

    companion object {
        private val SIGNATURE = byteArrayOf(
            0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00,
        )

        private const val BLOCK_FILE = 2L
        private const val BLOCK_ENCRYPTION = 4L
        private const val BLOCK_END = 5L
        /**
         * Limits how much a single header can allocate.
         */
        private const val MAX_HEADER_BYTES = 2L * 1024 * 1024
        /**
         * The prefix covers 4 CRC bytes plus a size vint of at most 3 bytes. A longer size vint
         * reaches end, so vint returns null and the scan stops.
         */
        private const val PREFIX_BYTES = 7

        fun scan(archive: File): Rar5Encryption = try {
            RandomAccessFile(archive, "r").use { scan(it) }
        } catch (e: IOException) {
            Rar5Encryption()
        }

        private fun scan(file: RandomAccessFile): Rar5Encryption {
            val length = file.length()
            val encrypted = linkedSetOf<Int>()
            var entries = 0
            var files = 0
            var position = SIGNATURE.size.toLong()
            if (length < position) return result(encrypted, entries, files)
            val signature = ByteArray(SIGNATURE.size)
            file.readFully(signature)
            if (!signature.contentEquals(SIGNATURE)) {
                return result(encrypted, entries, files)
            }
            while (position < length) {
                // Near the end of the file the prefix shrinks, and clamping offset keeps vint
                // inside the bytes actually read.
                val prefixLength = minOf(PREFIX_BYTES.toLong(), length - position).toInt()
                // The header size follows the 4-byte CRC32.
                val prefix = Cursor(
                    data = file.readBytesAt(position, prefixLength),
                    offset = minOf(4, prefixLength),
                    end = prefixLength,
                )
                val headerSize = prefix.vint() ?: return result(encrypted, entries, files)
                // After the size vint, offset points at the first header byte. For example, a
                // 1-byte size puts the header at position + 5.
                val headerStart = position + prefix.offset
                // Rejecting sizes beyond the file and the 2 MiB cap keeps readFully from hitting
                // EOF and keeps toInt exact.
                if (headerSize <= 0 || headerSize > MAX_HEADER_BYTES || headerSize > length - headerStart) {
                    return result(encrypted, entries, files)
                }
                val header = file.readBytesAt(headerStart, headerSize.toInt())
                val cursor = Cursor(header, 0, header.size)
                val blockType = cursor.vint() ?: return result(encrypted, entries, files)
                val flags = cursor.vint() ?: return result(encrypted, entries, files)
                // The elvis applies to the whole if expression, so failing to read a size that the
                // flags announce ends the scan, while an absent size counts as 0.
                val extra = (if (flags and 0x01L != 0L) cursor.vint() else 0L)
                    ?: return result(encrypted, entries, files)
                val data = (if (flags and 0x02L != 0L) cursor.vint() else 0L)
                    ?: return result(encrypted, entries, files)
                when (blockType) {
                    // Every header after an archive encryption header is encrypted.
                    BLOCK_ENCRYPTION -> return result(encrypted, entries, files, headersEncrypted = true)
                    BLOCK_END -> return result(encrypted, entries, files)
                    BLOCK_FILE -> {
                        // The index counts every file header, including those that bit 0 excludes
                        // from files.
                        val index = entries++
                        val fileFlags = cursor.vint() ?: return result(encrypted, entries, files)
                        if (fileFlags and 0x01L == 0L) files += 1
                        // The extra area occupies the last extra bytes of the header. With
                        // headerSize 40 and extra 12, records are parsed from byte 28.
                        if (extra <= headerSize &&
                            hasEncryptionRecord(header, (headerSize - extra).toInt())
                        ) {
                            encrypted += index
                        }
                    }
                }
                // The block's data area follows its header; skip it to reach the next block.
                val dataStart = headerStart + headerSize
                // Comparing against the remaining length, rather than adding, avoids overflow on a
                // huge data size.
                if (data > length - dataStart) return result(encrypted, entries, files)
                position = dataStart + data
            }
            return result(encrypted, entries, files)
        }

        private fun result(
            encrypted: Set<Int>,
            entries: Int,
            files: Int,
            headersEncrypted: Boolean = false,
        ) = Rar5Encryption(headersEncrypted, encrypted.toSet(), entries, files)

        private fun RandomAccessFile.readBytesAt(position: Long, length: Int): ByteArray {
            val result = ByteArray(length)
            seek(position)
            readFully(result)
            return result
        }

        /**
         * Each record is a size vint followed by a type vint. The size counts from just after the
         * size field, so the next record starts at that offset plus size.
         */
        private fun hasEncryptionRecord(header: ByteArray, start: Int): Boolean {
            val cursor = Cursor(header, start, header.size)
            while (cursor.offset < header.size) {
                val size = cursor.vint() ?: return false
                if (size <= 0 || size > header.size - cursor.offset) return false
                val next = cursor.offset + size.toInt()
                val type = cursor.vint() ?: return false
                if (type == 1L) return true
                cursor.offset = next
            }
            return false
        }
    }

    private class Cursor(
        val data: ByteArray,
        var offset: Int,
        val end: Int,
    ) {
        /**
         * Little-endian base 128: each byte adds its low 7 bits at the current shift, and a set
         * high bit means another byte follows. Bytes 0x85 0x01 give 5 + (1 shl 7) = 133. Running
         * out of data, or 9 bytes without a final byte, returns null. A ninth byte can set the
         * sign bit, and takeIf rejects that negative value.
         */
        fun vint(): Long? {
            var result = 0L
            var shift = 0
            while (offset < end && shift < 63) {
                val value = data[offset++].toInt() and 0xFF
                result = result or ((value and 0x7F).toLong() shl shift)
                if (value and 0x80 == 0) return result.takeIf { it >= 0 }
                shift += 7
            }
            return null
        }
    }
}
