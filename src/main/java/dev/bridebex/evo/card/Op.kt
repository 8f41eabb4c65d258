/*
 * Single-byte opcode constants: HELLO through ASK_ERROR run 0x01 to 0x11 without gaps, and the
 * three OTA opcodes sit at 0xE0 to 0xE2.
 */
package dev.bridebex.evo.card

object Op {
  const val HELLO = 0x01
  const val AUTH = 0x02
  const val BIND = 0x03
  const val UNBIND = 0x04
  const val TIME_SYNC = 0x05
  const val GET_STATUS = 0x06
  const val LIST_SEGMENTS = 0x07
  const val GET_SEG_META = 0x08
  const val XFER_START = 0x09
  const val XFER_STOP = 0x0A
  const val SEG_COMMIT = 0x0B
  const val LIVE_SUBSCRIBE = 0x0C
  const val SET_CONFIG = 0x0D
  const val PING = 0x0E
  const val ASK_STATUS = 0x0F
  const val ASK_ANSWER = 0x10
  const val ASK_ERROR = 0x11
  const val OTA_BEGIN = 0xE0
  const val OTA_END = 0xE1
  const val OTA_ABORT = 0xE2
}
