package dev.bridebex.evo.card

/**
 * The bounded in-memory trace of the current card operation, read by BridebexCard.diagnostics.
 * reset starts a new operation; add and diagnostic append lines stamped with the milliseconds
 * since that reset, keeping only the last MAX_LINES. Diagnostics also go to diagnosticEmitter,
 * which CardController.init points at its own cardDiagnostic.
 */
object CardTrace {
    @Volatile var diagnosticEmitter: ((CardDiagnostic) -> Unit)? = null

    private const val MAX_LINES = 200
    private val lines = ArrayDeque<String>()
    private var operation = "-"
    private var startedAt = System.currentTimeMillis()
    private var dropped = 0

    @Synchronized fun reset(operation: String) {
        lines.clear()
        dropped = 0
        this.operation = operation
        startedAt = System.currentTimeMillis()
    }

    @Synchronized fun add(line: String) {
        if (lines.size == MAX_LINES) { lines.removeFirst(); dropped++ }
        lines.addLast("+${System.currentTimeMillis() - startedAt}ms $line")
    }

    fun diagnostic(event: CardDiagnostic) {
        add("diag " + event.payload().entries.joinToString(" ") { "${it.key}=${it.value}" })
        try { diagnosticEmitter?.invoke(event) } catch (_: Throwable) {}
    }

    /** The operation's name, then its lines in order; a count of dropped early lines if any. */
    @Synchronized fun dump(): String = buildString {
        append("op ").append(operation).append('\n')
        if (dropped > 0) append("(").append(dropped).append(" earlier lines dropped)\n")
        lines.forEach { append(it).append('\n') }
    }
}
