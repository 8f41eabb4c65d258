package dev.bridebex.evo.archive

import java.io.OutputStream

enum class BundleEntryType { FILE, DIRECTORY, LINK, OTHER }

/**
 * One entry as a format reader sees it. [content] copies the entry's data into the given output;
 * it is valid only while the visitor handles this entry.
 */
class BundleEntry(
    val name: String,
    val type: BundleEntryType,
    /** Null when the format declares no size. */
    val declaredSize: Long?,
    val encrypted: Boolean,
    val content: (OutputStream) -> Unit,
)

/** Receives the entries of one archive in order; false stops the reading. */
fun interface BundleEntryVisitor {
    fun entry(entry: BundleEntry): Boolean
}
