package dev.bridebex.evo

import android.os.SystemClock

/**
 * Short-lived markers for documents the app opened itself. One marker per
 * [mark], TTL-bounded — [take] consumes it, so the next open of the same
 * file has to mark it again.
 */
object OpenedDocument {
    /**
     * Duplicates are kept, so marking a name twice needs two takes to clear it. Kept in insertion
     * order, so take removes the oldest.
     */
    private val pending = mutableListOf<Pair<String, Long>>()

    @Synchronized
    fun mark(name: String) {
        prune()
        pending += name to SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun take(name: String): Boolean {
        prune()
        val i = pending.indexOfFirst { it.first == name }
        if (i < 0) return false
        pending.removeAt(i)
        return true
    }

    /**
     * Only called from the synchronized methods, which hold the lock.
     */
    private fun prune() {
        val now = SystemClock.elapsedRealtime()
        // A marker set 31 minutes ago is gone before any mark or take.
        pending.removeAll { now - it.second > OPENED_DOCUMENT_TTL_MS }
    }
}

/**
 * 30 minutes: markers older than this are dropped.
 */
private const val OPENED_DOCUMENT_TTL_MS = 30 * 60 * 1000L
