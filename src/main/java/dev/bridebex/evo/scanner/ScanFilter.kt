package dev.bridebex.evo.scanner

/** The available scan filters; unknown keys fall back to [ENHANCE]. */
enum class ScanFilter(val key: String, val labelKey: String) {
    ORIGINAL("original", "filterOriginal"),
    ENHANCE("enhance", "filterEnhance"),
    GREY("grey", "filterGrey"),
    BLACK_WHITE("blackWhite", "filterBlackWhite");

    val isGray: Boolean get() = this == GREY || this == BLACK_WHITE

    companion object {
        /**
         * Null, empty or unknown keys all give ENHANCE; matching is exact and case-sensitive.
         */
        fun from(key: String?): ScanFilter = entries.firstOrNull { it.key == key } ?: ENHANCE
    }
}
