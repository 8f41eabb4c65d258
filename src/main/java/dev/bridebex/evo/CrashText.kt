/*
 * Bounds and formats text for crash records. clip() cuts strings to a character limit, stack()
 * renders a throwable's clipped trace, and signalName() and exitFields() describe a process exit
 * status.
 */
package dev.bridebex.evo

// Pure bounding and formatting helpers for the native crash-report lane;
// free of Android dependencies.
object CrashText {
    const val STACK_LIMIT = 60_000
    const val MESSAGE_LIMIT = 500

    /**
     * Null becomes an empty string; longer text keeps its first limit characters, so a
     * 600-character message clipped at 500 loses its last 100.
     */
    fun clip(text: String?, limit: Int): String =
        if (text == null || text.length <= limit) (text ?: "") else text.substring(0, limit)

    fun stack(error: Throwable): String =
        runCatching { clip(error.stackTraceToString(), STACK_LIMIT) }.getOrDefault("")

    /**
     * Unlisted statuses return null, and callers then leave out the signal name.
     */
    fun signalName(status: Int): String? = when (status) {
        4 -> "SIGILL"
        5 -> "SIGTRAP"
        6 -> "SIGABRT"
        7 -> "SIGBUS"
        8 -> "SIGFPE"
        9 -> "SIGKILL"
        11 -> "SIGSEGV"
        13 -> "SIGPIPE"
        15 -> "SIGTERM"
        31 -> "SIGSYS"
        else -> null
    }

    // One key=value line per field of a process exit.
    fun exitFields(
        reason: Int,
        status: Int,
        importance: Int,
        pssKb: Long,
        rssKb: Long,
        timestamp: Long,
        description: String?,
    ): String = listOf(
        "reason=$reason",
        "status=$status${signalName(status)?.let { " ($it)" } ?: ""}",
        "importance=$importance",
        "pss_kb=$pssKb",
        "rss_kb=$rssKb",
        "timestamp=$timestamp",
        "description=${clip(description, MESSAGE_LIMIT)}",
    ).joinToString("\n")
}
