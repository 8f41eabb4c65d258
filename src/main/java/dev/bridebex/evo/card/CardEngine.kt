package dev.bridebex.evo.card

/** True when the card speaks protocol minor 2 or later and advertises capability bit 0x4. */
fun updatable(hello: HelloResponse): Boolean =
    hello.chosenMinor >= 2 && hello.caps and 4L != 0L
