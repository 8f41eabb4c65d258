/*
 * Holds the session's kept pages plus an optional pending page; ScanSessionStore saves, loads and
 * prunes files against it.
 */
package dev.bridebex.evo.scanner

data class ScanSnapshot(val pages: List<ScanPage>, val pending: ScanPage?)
