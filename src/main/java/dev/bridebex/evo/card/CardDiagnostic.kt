/*
 * Holds one diagnostic event and flattens it into a string-keyed map for the listener. Stage and
 * outcome are always present as their wire strings. Each optional metric is added only when it is
 * non-null, and it is clamped to a fixed range first.
 */
package dev.bridebex.evo.card

data class CardDiagnostic(
    val stage: CardDiagnosticStage,
    val outcome: CardDiagnosticOutcome,
    val errorCode: CardDiagnosticError? = null,
    val durationMs: Long? = null,
    val retryCount: Int? = null,
    val byteCount: Long? = null,
    val bytesTotal: Long? = null,
    val count: Int? = null,
) {
    fun payload(): Map<String, Any> = buildMap {
        put("stage", stage.wire)
        put("outcome", outcome.wire)
        errorCode?.let { put("errorCode", it.wire) }
        // Clamping bounds each value. A negative duration becomes 0, and anything above 86,400,000
        // ms (one day) becomes 86,400,000.
        durationMs?.let { put("durationMs", it.coerceIn(0, 86_400_000)) }
        retryCount?.let { put("retryCount", it.coerceIn(0, 1_000)) }
        byteCount?.let { put("byteCount", it.coerceIn(0, 1_000_000_000_000)) }
        bytesTotal?.let { put("bytesTotal", it.coerceIn(0, 1_000_000_000_000)) }
        count?.let { put("count", it.coerceIn(0, 1_000_000_000)) }
    }
}
