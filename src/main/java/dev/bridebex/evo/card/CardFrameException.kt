/*
 * Thrown for an undecodable card frame; the engine reports it as DECODE_FAILED.
 */
package dev.bridebex.evo.card

class CardFrameException(message: String = "bad frame") : Exception(message)
