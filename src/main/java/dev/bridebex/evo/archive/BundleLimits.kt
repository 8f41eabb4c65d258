package dev.bridebex.evo.archive

/**
 * Bounds for one import. Sizes are in bytes unless the name says otherwise.
 */
data class BundleLimits(
    /** Bytes written for the whole import; declared sizes may add up to twice this. */
    val maxTotalBytes: Long = 1L shl 30,
    /** Files kept, nested archives waiting to be unpacked included. */
    val maxFiles: Int = 10_000,
    /** Bytes of one file; a larger entry is skipped as tooLarge. */
    val maxFileBytes: Long = 512L shl 20,
    /** Path components of one entry, file name included. */
    val maxPathDepth: Int = 32,
    /** Archives inside archives unpacked below the top level. */
    val maxNesting: Int = 2,
    /** Decoder memory for xz and 7z, in KiB. */
    val maxDictionaryKb: Int = 128 * 1024,
    /** Output below this size is never judged by its ratio. */
    val ratioGraceBytes: Long = 64L shl 20,
    /** Bytes written per byte of the archive. */
    val maxRatio: Long = 100,
)
