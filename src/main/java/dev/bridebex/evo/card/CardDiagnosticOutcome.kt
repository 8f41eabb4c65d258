/*
 * Lists a diagnostic's outcomes, each with its payload string.
 */
package dev.bridebex.evo.card

enum class CardDiagnosticOutcome(val wire: String) {
    START("start"),
    SUCCESS("success"),
    FAIL("fail"),
    RETRY("retry"),
}
