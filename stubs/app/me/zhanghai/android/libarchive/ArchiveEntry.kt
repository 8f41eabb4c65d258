// Stand-in for the libarchive AAR's ArchiveEntry (me.zhanghai.android.libarchive): the entry
// fields that the app reads, from Debian's libarchive13 through JNA.
package me.zhanghai.android.libarchive

import com.sun.jna.Pointer
import me.zhanghai.android.libarchive.LibArchiveNative.Companion.lib

object ArchiveEntry {
    /** The file type bits of the entry's mode (AE_IFREG, AE_IFDIR, AE_IFLNK...). */
    @JvmStatic
    fun filetype(entry: Long): Int = lib.archive_entry_filetype(Pointer(entry))

    @JvmStatic
    fun sizeIsSet(entry: Long): Boolean = lib.archive_entry_size_is_set(Pointer(entry)) != 0

    @JvmStatic
    fun size(entry: Long): Long = lib.archive_entry_size(Pointer(entry))

    /** The path as the archive stores it, undecoded; null when the entry has none. */
    @JvmStatic
    fun pathname(entry: Long): ByteArray? {
        val path = lib.archive_entry_pathname(Pointer(entry)) ?: return null
        return path.getByteArray(0, path.indexOf(0, 0).toInt())
    }

    @JvmStatic
    fun isEncrypted(entry: Long): Boolean = lib.archive_entry_is_encrypted(Pointer(entry)) != 0
}
