// Stand-in for the libarchive AAR's Archive (me.zhanghai.android.libarchive): the reading calls
// that the app makes, each handed to Debian's libarchive13 through JNA. Handles are the native
// addresses as longs, as in the AAR.
package me.zhanghai.android.libarchive

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer
import me.zhanghai.android.libarchive.LibArchiveNative.Companion.lib

object Archive {
    @JvmStatic
    fun readNew(): Long =
        Pointer.nativeValue(lib.archive_read_new() ?: throw ArchiveException(-30, "archive_read_new failed"))

    @JvmStatic
    fun readSupportFormatRar5(archive: Long) {
        check(archive, lib.archive_read_support_format_rar5(Pointer(archive)))
    }

    /** Opens the file at the given path (bytes, without the terminating NUL). */
    @JvmStatic
    fun readOpenFileName(archive: Long, fileName: ByteArray, blockSize: Long) {
        check(archive, lib.archive_read_open_filename(Pointer(archive), fileName + 0, blockSize))
    }

    /** The next entry's handle, or 0 at the end of the archive. */
    @JvmStatic
    fun readNextHeader(archive: Long): Long {
        val entry = PointerByReference()
        val status = lib.archive_read_next_header(Pointer(archive), entry)
        if (status == LibArchiveNative.EOF) return 0L
        check(archive, status)
        return Pointer.nativeValue(entry.value)
    }

    /**
     * Reads the current entry's data into the buffer from its position up to its limit, and
     * moves the position past what was read; nothing read means the entry's end.
     */
    @JvmStatic
    fun readData(archive: Long, buffer: ByteBuffer) {
        require(buffer.isDirect) { "direct buffer expected" }
        val read = lib.archive_read_data(Pointer(archive), buffer.slice(), buffer.remaining().toLong())
        if (read < 0) check(archive, read.toInt())
        buffer.position(buffer.position() + read.toInt())
    }

    /** A count of encrypted entries seen so far, or a negative value when the format cannot tell. */
    @JvmStatic
    fun readHasEncryptedEntries(archive: Long): Int = lib.archive_read_has_encrypted_entries(Pointer(archive))

    @JvmStatic
    fun free(archive: Long) {
        if (archive != 0L) lib.archive_read_free(Pointer(archive))
    }

    private fun check(archive: Long, status: Int) {
        if (status < LibArchiveNative.WARN) {
            throw ArchiveException(status, lib.archive_error_string(Pointer(archive)))
        }
    }
}
