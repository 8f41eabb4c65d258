package dev.bridebex.evo.archive

import java.io.File
import java.io.IOException

/** Reads a RAR5 archive, passing each entry to the visitor. */
fun interface Rar5Source {
    /**
     * In LibArchiveRar5, BundleFailure signals a read failure on encrypted entries.
     */
    @Throws(BundleFailure::class, IOException::class)
    fun read(archive: File, visit: BundleEntryVisitor)
}
