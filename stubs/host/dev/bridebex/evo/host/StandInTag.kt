/*
 * Stand-in for an NFC tag held to the phone and for the NDEF technology (android.nfc.tech.Ndef)
 * that writes it; Robolectric has no tag technologies. The tag is a platform Tag (NFC-A, NDEF)
 * whose NDEF extras say what a small type 2 tag reports: its capacity, whether it is writable and
 * the message on it. This Robolectric shadow (registered in robolectric.properties) takes the one
 * Ndef member that the app calls and that reaches the tag, writeNdefMessage, and stores the message
 * on the tag, refusing as a tag does when it is read-only or the message does not fit. The start's
 * `!tag` holds a blank writable tag (`!tag readonly`: a locked one) to the phone: with NFC on, the
 * activity in reader mode gets it, and the start prints what the tag then holds.
 */
package dev.bridebex.evo.host

import android.content.Context
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.io.IOException
import java.security.SecureRandom
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

@Implements(Ndef::class)
class StandInTag : ShadowBasicTagTechnology() {
  @RealObject private lateinit var ndef: Ndef

  @Implementation
  fun writeNdefMessage(message: NdefMessage) {
    check(ndef.isConnected) { "Call connect() first!" }
    if (!ndef.isWritable) throw IOException("the tag is read-only")
    if (message.byteArrayLength > ndef.maxSize) throw IOException("the message does not fit on the tag")
    ndef.tag.getTechExtras(TagTechnology.NDEF).putParcelable(Ndef.EXTRA_NDEF_MSG, message)
  }

  companion object {
    /** `!tag [readonly]`: a blank tag is held to the phone; returns what it holds afterwards. */
    fun hold(context: Context, readOnly: Boolean): String {
      val ndef = Bundle().apply {
        putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137)
        putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (readOnly) Ndef.NDEF_MODE_READ_ONLY else Ndef.NDEF_MODE_READ_WRITE)
        putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
      }
      val id = ByteArray(7).also { SecureRandom().nextBytes(it) }
      val tag = Tag.createMockTag(id, intArrayOf(TagTechnology.NFC_A, TagTechnology.NDEF), arrayOf(Bundle(), ndef), 0L)
      NfcAdapter.getDefaultAdapter(context)?.takeIf { it.isEnabled }?.let { shadowOf(it).dispatchTagDiscovered(tag) }
      val records = ndef.getParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage::class.java)?.records
      return "tag " + (records?.joinToString(" ") { it.toUri()?.toString() ?: String(it.type) } ?: "blank")
    }
  }
}
