package dev.bridebex.evo.card

import android.app.Activity
import android.content.Context
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable

/**
 * Writes an https link as one NDEF URI record to the next tag held to the phone. state() answers
 * "unsupported" (no NFC), "off" or "ready". write answers once through done with "written",
 * "readOnly", "tooSmall", "unsupportedTag", "cancelled" or "error".
 */
class CardTagWriter(context: Context) {
    private val app = context.applicationContext
    private var pending: Pending? = null

    private class Pending(val activity: Activity, val done: (String) -> Unit)

    private fun adapter(): NfcAdapter? = runCatching { NfcAdapter.getDefaultAdapter(app) }.getOrNull()

    fun state(): String {
        val adapter = adapter() ?: return "unsupported"
        return if (adapter.isEnabled) "ready" else "off"
    }

    fun write(activity: Activity, url: String, done: (String) -> Unit) {
        val adapter = adapter()
        if (adapter == null || !adapter.isEnabled) return done("error")
        // A newer write replaces the one still waiting for a tag.
        finish("cancelled")
        val message = NdefMessage(NdefRecord.createUri(url))
        val mine = Pending(activity, done)
        synchronized(this) { pending = mine }
        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        try {
            adapter.enableReaderMode(activity, { tag -> onTag(mine, tag, message) }, flags, null)
        } catch (_: Throwable) {
            finish("error")
        }
    }

    fun cancel() = finish("cancelled")

    private fun onTag(mine: Pending, tag: Tag, message: NdefMessage) {
        if (synchronized(this) { pending !== mine }) return
        finish(writeTo(tag, message), mine)
    }

    private fun writeTo(tag: Tag, message: NdefMessage): String = try {
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            ndef.use {
                it.connect()
                when {
                    !it.isWritable -> "readOnly"
                    it.maxSize < message.byteArrayLength -> "tooSmall"
                    else -> { it.writeNdefMessage(message); "written" }
                }
            }
        } else {
            val formatable = NdefFormatable.get(tag) ?: return "unsupportedTag"
            formatable.use { it.connect(); it.format(message) }
            "written"
        }
    } catch (_: Exception) { "error" }

    /** Answers the waiting write (only [only], when given) and leaves reader mode. */
    private fun finish(result: String, only: Pending? = null) {
        val current = synchronized(this) {
            val p = pending
            if (p == null || (only != null && p !== only)) return
            pending = null
            p
        }
        runCatching { adapter()?.disableReaderMode(current.activity) }
        current.done(result)
    }
}
