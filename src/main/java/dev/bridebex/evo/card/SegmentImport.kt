package dev.bridebex.evo.card

/** A verified segment handed to [CardStore.promote], with what its recording's journal says. */
class SegmentImport(
    val key: String,
    val draftId: String,
    val segNo: Long,
    val ownerUserId: String,
    val libraryId: String,
    val totalBytes: Long,
    val sha256: ByteArray,
    val durationMs: Long,
    val startedAtMs: Long,
    // True when only the phone's clock gave the start time.
    val timeUncertain: Boolean,
    val codec: CardCodec,
    val sessionId: Long?,
    val part: Int?,
)
