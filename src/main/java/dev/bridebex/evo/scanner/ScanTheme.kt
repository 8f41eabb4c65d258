package dev.bridebex.evo.scanner

import android.view.animation.PathInterpolator

/**
 * Shared visual language for the scan flow. This overlay is always dark.
 */
object ScanTheme {
    // Surfaces.
    const val BACKGROUND = 0xFF000000.toInt() // opaque black
    const val SURFACE = 0xFF1F1F22.toInt() // card/sheet fill, #1F1F22
    /**
     * Black at alpha 0x8C, 140/255, about 55%.
     */
    const val SCRIM = 0x8C000000.toInt() // sheet dimming

    // Text.
    const val TEXT = 0xFFFFFFFF.toInt() // white
    /**
     * Alpha 0xB3 is 179/255, about 70%.
     */
    const val TEXT_SECONDARY = 0xB3FFFFFF.toInt() // white at 70%

    // Accent — focus, active segment, action fills.
    const val ACCENT = 0xFF2EC8FF.toInt() // accent at full opacity
    /**
     * Alpha 0x1F is 31/255, about 12%. 0x59 is 89/255, about 35%.
     */
    const val ACCENT_FILL = 0x1F2EC8FF // same hue at 12%
    const val ACCENT_PROGRESS = 0x592EC8FF // same hue at 35%
    const val ON_ACCENT = 0xFF04141B.toInt() // content on accent fills, #04141B

    // Selected state: a white object whose content is black.
    const val SELECTED_FILL = 0xFFFFFFFF.toInt() // white capsule
    const val SELECTED_TEXT = 0xFF000000.toInt() // black
    const val CARD_RADIUS_DP = 12f

    // Geometry (dp).
    const val SPACE_DP = 16f
    const val PILL_HEIGHT_DP = 44f

    // Toggle geometry.
    const val SEGMENT_HEIGHT_DP = 36f
    const val TOGGLE_INSET_DP = 4f
    const val CONTROL_DP = 48f // a standalone tappable
    const val THUMB_RADIUS_DP = 6f
    /**
     * Thumbnails are as wide as a pill is tall, 44 dp.
     */
    const val THUMB_WIDTH_DP = PILL_HEIGHT_DP

    // Motion durations.
    const val ENTER_MS = 240L
    const val EXIT_MS = 190L
    const val PRESS_MS = 100L
    const val FADE_MS = 160L

    /** `cubic-bezier(0.23, 1, 0.32, 1)` — the overlay's ease-out curve. */
    val EASE_OUT = PathInterpolator(0.23f, 1f, 0.32f, 1f)
}
