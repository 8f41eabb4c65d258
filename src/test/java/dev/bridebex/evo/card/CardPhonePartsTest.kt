/*
 * Drives three phone-side pieces directly under Robolectric. CardKeystore seals each secret into
 * shared preferences with a key from the Android keystore, and any read it cannot open comes back
 * as null. CardTrace keeps a bounded list of lines for the current operation and passes each
 * diagnostic to a settable emitter. CardSyncService is started through its companion helpers, and
 * its intent is replayed into a Robolectric-built service to read the notification it posts.
 */
package dev.bridebex.evo.card

import android.app.Notification
import android.app.NotificationManager
import android.util.Base64
import dev.bridebex.evo.AppLocale
import dev.bridebex.evo.host.StandInKeyStore
import java.security.KeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone-side pieces the card job rests on: the keystore vault, the trace, the sync service. */
@RunWith(RobolectricTestRunner::class)
class CardPhonePartsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun vaultKeepsSecretsSealedUnderTheKeystoreKey() {
        // Installed before the vault is built, because the vault's key lives in the
        // AndroidKeyStore provider that this test also reaches directly further down.
        StandInKeyStore.install()
        val vault = CardKeystore(app)
        val secret = ByteArray(32) { (it * 7).toByte() }
        vault.write("u1:4d49", secret)
        assertArrayEquals(secret, vault.read("u1:4d49"))
        // Entries are keyed by the whole string, so the same card under another owner prefix reads
        // as absent.
        assertNull(vault.read("u2:4d49"))
        // Stored as IV, ciphertext and tag; the secret itself is not in the file.
        val sealed = Base64.decode(app.getSharedPreferences("bridebex_card_vault", 0).getString("u1:4d49", null), 0)
        // 60 bytes: a 12-byte IV, the 32 secret bytes sealed to the same length, and a 16-byte
        // tag.
        assertEquals(12 + 32 + 16, sealed.size)
        // ISO_8859_1 maps each byte to exactly one character, so this substring test searches for
        // the raw secret bytes.
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains(String(secret, Charsets.ISO_8859_1)))
        // Tampered, or the keystore key gone (a restore onto another phone): the secret reads as absent.
        val tampered = sealed.copyOf().also { it[20] = (it[20] + 1).toByte() }
        app.getSharedPreferences("bridebex_card_vault", 0).edit().putString("u3:4d49", Base64.encodeToString(tampered, 0)).commit()
        assertNull(vault.read("u3:4d49"))
        // Deleting the key entry leaves the stored value in place, but it can no longer be opened.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("bridebex_card_vault")
        assertNull(vault.read("u1:4d49"))
        // A write after the key was deleted succeeds and reads back, so the vault makes a new key
        // when none exists.
        vault.write("u1:4d49", secret)
        assertArrayEquals(secret, vault.read("u1:4d49"))
        vault.delete("u1:4d49")
        assertNull(vault.read("u1:4d49"))
    }

    @Test fun traceKeepsTheLastLinesOfOneOperation() {
        val seen = mutableListOf<CardDiagnostic>()
        // Captures every diagnostic the trace forwards, so the test can check that exactly one was
        // emitted.
        CardTrace.diagnosticEmitter = { seen += it }
        CardTrace.reset("sync")
        repeat(205) { CardTrace.add("line $it") }
        CardTrace.diagnostic(CardDiagnostic(CardDiagnosticStage.MTU, CardDiagnosticOutcome.FAIL, CardDiagnosticError.MTU_FAILED))
        // trimEnd removes the trailing newline, so lines() yields no empty last element.
        val lines = CardTrace.dump().trimEnd().lines()
        assertEquals("op sync", lines[0])
        assertEquals("(6 earlier lines dropped)", lines[1])
        // Kept lines carry a prefix before their text, so only the ending is compared.
        assertTrue(lines[2], lines[2].endsWith(" line 6"))
        assertTrue(lines.last(), lines.last().endsWith("diag stage=mtu outcome=fail errorCode=mtu_failed"))
        assertEquals(listOf(CardDiagnosticStage.MTU), seen.map { it.stage })
        // A reset starts a new operation: earlier lines and the drop count are gone, and only the
        // header remains.
        CardTrace.reset("pair")
        assertEquals("op pair\n", CardTrace.dump())
    }

    @Test fun syncServiceShowsSegmentProgressInTheChosenLanguage() {
        // The language is stored before the service starts, so its title, text and channel name
        // come out in Chinese.
        app.getSharedPreferences(AppLocale.PREFERENCES, 0).edit().putString(AppLocale.KEY, "zh").commit()
        // Robolectric only records the start intent; it is replayed into a built service to run
        // onStartCommand.
        CardSyncService.start(app, 2, 5)
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(CardSyncService::class.java, started).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("正在从录音卡同步录音", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("第 2 段，共 5 段", shown.extras.getString(Notification.EXTRA_TEXT))
        // The bar's maximum is the total of 5 segments, and the text shows segment 2.
        assertEquals(5, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertEquals("录音卡", app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(shown.channelId).name)
        // Firmware: no counts, an indeterminate bar.
        CardSyncService.start(app)
        Robolectric.buildService(CardSyncService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 2)
            .get().let { assertTrue(shadowOf(it).lastForegroundNotification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) }
        CardSyncService.stop(app)
        assertEquals(CardSyncService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // A second stop records no further stop request.
        CardSyncService.stop(app)
        assertNull(shadowOf(app).nextStoppedService)
    }
}
