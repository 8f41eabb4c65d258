// Stand-in for the native half of the libarchive AAR (me.zhanghai.android.libarchive), whose JNI
// libraries are built for Android only: the C functions of Debian's libarchive13
// (libarchive.so.13), reached through JNA.
package me.zhanghai.android.libarchive

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer

internal interface LibArchiveNative : Library {
    fun archive_read_new(): Pointer?
    fun archive_read_support_format_rar5(archive: Pointer): Int
    fun archive_read_open_filename(archive: Pointer, path: ByteArray, blockSize: Long): Int
    fun archive_read_next_header(archive: Pointer, entry: PointerByReference): Int
    fun archive_read_data(archive: Pointer, buffer: ByteBuffer, size: Long): Long
    fun archive_read_has_encrypted_entries(archive: Pointer): Int
    fun archive_read_free(archive: Pointer): Int
    fun archive_error_string(archive: Pointer): String?
    fun archive_entry_filetype(entry: Pointer): Int
    fun archive_entry_size_is_set(entry: Pointer): Int
    fun archive_entry_size(entry: Pointer): Long
    fun archive_entry_pathname(entry: Pointer): Pointer?
    fun archive_entry_is_encrypted(entry: Pointer): Int

    companion object {
        // Status codes of archive.h.
        const val OK = 0
        const val EOF = 1
        const val WARN = -20

        val lib: LibArchiveNative by lazy { Native.load("libarchive.so.13", LibArchiveNative::class.java) }
    }
}
