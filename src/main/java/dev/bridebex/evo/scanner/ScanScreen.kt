package dev.bridebex.evo.scanner

/**
 * Which screen the flow is currently showing.
 */
enum class ScanScreen { CAMERA, CROP, REVIEW, EDITOR }
