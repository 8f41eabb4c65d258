/*
 * Receives the engine's callbacks. Every method has an empty default body, so an implementer
 * overrides only the events it needs; the engine calls them inline while it works.
 */
package dev.bridebex.evo.card

interface CardEngineListener {
    fun cardStatus(status: CardStatusInfo) {}
    fun cardFirmware(fwVer: Long, updatable: Boolean) {}
    fun cardIssue(kind: String, key: String) {}
    fun cardSegmentSaved(draftId: String) {}
    fun cardProgress(done: Int, total: Int) {}
    fun cardQuestion(question: CardQuestion) {}
    fun cardUpdateProgress(received: Int, total: Int) {}
    fun cardUpdateResult(result: String) {}
    fun cardDiagnostic(event: CardDiagnostic) {}
    fun cardAskDelivered(askId: Int, ok: Boolean) {}
    fun cardAskCancelled(askId: Int) {}
}
