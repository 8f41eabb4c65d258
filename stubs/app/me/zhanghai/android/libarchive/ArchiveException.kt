// Stand-in for the libarchive AAR's ArchiveException: a libarchive status code below ARCHIVE_WARN,
// with the library's error text.
package me.zhanghai.android.libarchive

import java.io.IOException

class ArchiveException(val code: Int, message: String?) : IOException(message)
