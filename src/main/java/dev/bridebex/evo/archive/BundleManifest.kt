package dev.bridebex.evo.archive

import java.io.File

/** What an import produced: the files kept and the entries skipped, under a root name. */
data class BundleManifest(
    val rootName: String,
    val files: List<BundleFile>,
    val skipped: List<BundleSkip>,
)

/** One written file; folders is its parent path inside the import, without the name. */
data class BundleFile(
    val file: File,
    val name: String,
    val folders: List<String>,
    val size: Long,
)

/** An entry left out, with a symbolic reason such as "unsafePath", "tooLarge" or "damaged". */
data class BundleSkip(
    val name: String,
    val reason: String,
)

/** Ends an import with a symbolic code (archive_unreadable, archive_too_large, ...). */
class BundleFailure(
    val code: String,
    cause: Throwable? = null,
) : Exception(code, cause)
