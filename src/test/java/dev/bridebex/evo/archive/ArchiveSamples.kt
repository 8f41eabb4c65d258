/*
 * Builds archive bytes in memory for the archive tests from lists of path and content pairs, a
 * trailing slash marking a folder. zip, tar and sevenZ write through Commons Compress, while gz,
 * bz2 and xz each compress one stream. encrypted patches a finished zip's flag bytes. rar5 and
 * rar4 assemble RAR blocks by hand with stored data, using the private crc, le16, le32 and vint
 * helpers. sevenZ alone writes to a file, which callers read back.
 */
package dev.bridebex.evo.archive

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/** Archives the tests make: entries are (path, bytes); a path ending in "/" is a folder. */
object ArchiveSamples {
    /** Two files in folders, a nested zip, a noise entry and an unsafe path. */
    val standard: List<Pair<String, ByteArray>> = listOf(
        "docs/" to ByteArray(0),
        "docs/a.txt" to "alpha".toByteArray(),
        "docs/sub/b.txt" to "beta".toByteArray(),
        "docs/inner.zip" to zip(listOf("c.txt" to "gamma".toByteArray())),
        "__MACOSX/docs/._a.txt" to "mac".toByteArray(),
        "../evil.txt" to "evil".toByteArray(),
    )

    fun zip(entries: List<Pair<String, ByteArray>>, encoding: String = "UTF-8"): ByteArray = bytes { out ->
        ZipArchiveOutputStream(out).use { zip ->
            zip.setEncoding(encoding)
            // The UTF-8 flag is set only for UTF-8, so a GBK zip stores its names without it.
            zip.setUseLanguageEncodingFlag(encoding == "UTF-8")
            for ((name, data) in entries) {
                zip.putArchiveEntry(ZipArchiveEntry(name))
                zip.write(data)
                zip.closeArchiveEntry()
            }
        }
    }

    /** Marks every entry of a zip as encrypted (general purpose bit 0; the data stays plain). */
    fun encrypted(zip: ByteArray): ByteArray = zip.copyOf().also { bytes ->
        for (i in 0 until bytes.size - 4) {
            // Finds the PK signature, then tests for a local header (3, 4) or a central directory
            // header (1, 2).
            if (bytes[i] != 0x50.toByte() || bytes[i + 1] != 0x4B.toByte()) continue
            // The general purpose flags sit 6 bytes into a local header and 8 into a central one,
            // and bit 0 is set in each.
            if (bytes[i + 2] == 3.toByte() && bytes[i + 3] == 4.toByte()) bytes[i + 6] = (bytes[i + 6].toInt() or 1).toByte()
            if (bytes[i + 2] == 1.toByte() && bytes[i + 3] == 2.toByte()) bytes[i + 8] = (bytes[i + 8].toInt() or 1).toByte()
        }
    }

    fun tar(entries: List<Pair<String, ByteArray>>): ByteArray = bytes { out ->
        TarArchiveOutputStream(out).use { tar ->
            for ((name, data) in entries) {
                // Only files get a size; a folder stays at zero, and writing its empty data adds
                // nothing.
                tar.putArchiveEntry(TarArchiveEntry(name).apply { if (!name.endsWith("/")) size = data.size.toLong() })
                tar.write(data)
                tar.closeArchiveEntry()
            }
        }
    }

    fun gz(data: ByteArray) = bytes { GzipCompressorOutputStream(it).use { z -> z.write(data) } }
    fun bz2(data: ByteArray) = bytes { BZip2CompressorOutputStream(it).use { z -> z.write(data) } }
    fun xz(data: ByteArray) = bytes { XZCompressorOutputStream(it).use { z -> z.write(data) } }

    fun sevenZ(file: File, entries: List<Pair<String, ByteArray>>): File = file.also {
        SevenZOutputFile(file).use { sevenZ ->
            for ((name, data) in entries) {
                sevenZ.putArchiveEntry(SevenZArchiveEntry().apply {
                    // 7z folders are named without the slash and flagged as directories with no
                    // stream.
                    this.name = name.removeSuffix("/")
                    isDirectory = name.endsWith("/")
                    setHasStream(!isDirectory)
                })
                sevenZ.write(data)
                sevenZ.closeArchiveEntry()
            }
        }
    }

    /** RAR 5 with stored (uncompressed) entries, Unix attributes; encrypted adds each file an AES record. */
    fun rar5(entries: List<Pair<String, ByteArray>>, encrypted: Boolean = false): ByteArray = bytes { out ->
        fun block(type: Int, body: ByteArray, data: ByteArray?, extra: ByteArray = ByteArray(0)) {
            // Bit 1 announces an extra area and bit 2 a data area; their sizes follow as vints
            // before the body.
            val flags = (if (extra.isNotEmpty()) 1 else 0) or (if (data != null) 2 else 0)
            val fields = vint(type) + vint(flags) + (if (extra.isNotEmpty()) vint(extra.size) else ByteArray(0)) +
                (data?.let { vint(it.size) } ?: ByteArray(0)) + body + extra
            // The size vint counts the fields, and the CRC32 covers size plus fields but not the
            // data.
            val header = vint(fields.size) + fields
            out.write(le32(crc(header)) + header + (data ?: ByteArray(0)))
        }
        // Encryption record: type 1, version 0, no flags, KDF count 15, salt and IV.
        val aes = (vint(1) + vint(0) + vint(0) + byteArrayOf(15) + ByteArray(32)).let { vint(it.size) + it }
        out.write(byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00))
        block(1, vint(0), null)
        for ((name, data) in entries) {
            val dir = name.endsWith("/")
            val path = name.removeSuffix("/").toByteArray()
            // Folders and files differ in flags and attributes, and only files carry the data CRC;
            // the body ends with the name's length and bytes.
            val body = vint(if (dir) 1 else 4) + vint(data.size) + vint(if (dir) 0x41ED else 0x81A4) +
                (if (dir) ByteArray(0) else le32(crc(data))) + vint(0) + vint(1) + vint(path.size) + path
            // Only files get the encryption record, and only when encrypted is set.
            block(2, body, data, if (encrypted && !dir) aes else ByteArray(0))
        }
        block(5, vint(0), null)
    }

    /** RAR 4 (2.9 format) with stored entries. */
    fun rar4(entries: List<Pair<String, ByteArray>>): ByteArray = bytes { out ->
        fun block(header: ByteArray) = out.write(le16(crc(header).toInt()) + header)
        out.write(byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00))
        block(byteArrayOf(0x73) + le16(0) + le16(13) + ByteArray(6))
        for ((name, data) in entries) {
            val path = name.toByteArray()
            out.write(
                ByteBuffer.allocate(32 + path.size + data.size).order(ByteOrder.LITTLE_ENDIAN).run {
                    // Writing starts at 2, leaving room for the header CRC.
                    val start = 2
                    position(start)
                    put(0x74).putShort(0x8000.toShort()).putShort((32 + path.size).toShort())
                    putInt(data.size).putInt(data.size).put(2).putInt(crc(data).toInt()).putInt(0x5A210000)
                    put(20).put(0x30).putShort(path.size.toShort()).putInt(0x20).put(path)
                    // The header CRC covers byte 2 to the end of the name and goes into the first
                    // two bytes.
                    putShort(0, crc(array().copyOfRange(start, position())).toShort())
                    put(data)
                    array()
                },
            )
        }
        block(byteArrayOf(0x7B) + le16(0x4000) + le16(7))
    }

    private fun bytes(write: (OutputStream) -> Unit) = ByteArrayOutputStream().also(write).toByteArray()
    private fun crc(data: ByteArray) = CRC32().apply { update(data) }.value
    private fun le16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())
    /**
     * Only the low 32 bits of the Long are kept.
     */
    private fun le32(value: Long) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.toInt()).array()
    private fun vint(value: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var rest = value
        // Seven bits per byte, low bits first, high bit set on all but the last: 300 becomes 0xAC
        // 0x02.
        while (rest >= 0x80) { out.write(rest and 0x7F or 0x80); rest = rest ushr 7 }
        out.write(rest)
        return out.toByteArray()
    }
}
