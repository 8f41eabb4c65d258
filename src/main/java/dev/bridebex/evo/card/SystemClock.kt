package dev.bridebex.evo.card

import java.util.TimeZone

/** The phone's [CardClock]: wall-clock time and the default time zone's current offset. */
object SystemClock : CardClock {
    override fun nowMs(): Long = System.currentTimeMillis()

    override fun tzOffsetMin(): Int = TimeZone.getDefault().getOffset(nowMs()) / 60_000
}
