package dev.bridebex.evo.card

/**
 * TIME_SYNC response payload (20 bytes): u32 bootId, u64 cardMonoMs (the card's monotonic clock
 * when it answered), i64 rtcErrMs (its RTC minus the phone's time; Long.MIN_VALUE when unmeasured).
 */
class TimeSyncResponse(p: ByteArray) {
    val bootId: Long
    val cardMonoMs: Long
    val rtcErrMs: Long

    init {
        val r = CardReader(p)
        bootId = r.u32()
        cardMonoMs = r.u64()
        rtcErrMs = r.u64()
    }
}
