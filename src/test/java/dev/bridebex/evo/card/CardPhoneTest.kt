/*
 * Runs the BridebexCard bridge end to end through Js.call against StandInCard, which is reached
 * through the Bluetooth shadows. Js.system commands grant permissions, switch the card on, make it
 * record or ask, present tags and wait, and the bridge's asynchronous output is read as "event
 * BridebexCard." lines in Js.events. CardController is a single object for the whole process, so
 * each test first waits for its worker and nulls its cached fields by reflection, and afterwards
 * switches sync off. Tests take a mark of the event count before an action, so that only the
 * events that follow it are searched.
 */
package dev.bridebex.evo.card

import android.nfc.NfcAdapter
import dev.bridebex.evo.host.StandInCard
import dev.bridebex.evo.start.Js
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/** BridebexCard from the start, against the stand-in card reached through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class CardPhoneTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns "return …" for direct answers, "resolve …" or "reject CODE message" for promises,
     * and null when a promise has not settled within Js.timeoutMs.
     */
    private fun card(method: String, args: String = "[]") = Js.call("BridebexCard", method, args)

    /**
     * The copy is taken under the list's own lock, so the search below scans a snapshot rather
     * than a list that is still growing.
     */
    private fun since(mark: Int) = synchronized(Js.events) { Js.events.drop(mark) }

    /** Waits for the first event line after [mark] that starts with [prefix] and contains [part]. */
    private fun event(prefix: String, mark: Int = 0, part: String = ""): String {
        // Polls every 50 ms for up to 20 seconds; on timeout the error shows the last six events
        // for context.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            since(mark).firstOrNull { it.startsWith("event BridebexCard.$prefix") && it.contains(part) }?.let { return it }
            Js.system("!wait 50")
        }
        throw AssertionError("no $prefix $part in ${since(mark).takeLast(6)}")
    }

    /**
     * Event lines carry their JSON body after a text prefix, so parsing starts at the first brace.
     */
    private fun body(line: String) = JSONObject(line.substring(line.indexOf('{')))

    /** Waits until the card worker has run every task queued so far, such as a pair that resolved and still rearms. */
    private fun settle() {
        (CardController::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(CardController) as ExecutorService).submit {}.get()
    }

    @Before fun fresh() {
        // CardController is one object for the process; each test's app sets it up anew, once the earlier test's card work is done.
        settle()
        // Each listed field is nulled so that app, state and firmware details are built again from
        // this test's application.
        for (name in listOf("app", "issue", "progress", "battery", "pendingOnCard", "lastSyncedAt", "cardFwVer", "updatable", "update", "firmware")) {
            CardController::class.java.getDeclaredField(name).apply { isAccessible = true }.set(CardController, null)
        }
    }

    @After fun off() {
        card("setEnabled", "[false]")
    }

    private fun pair(): JSONObject {
        // The permission is granted before pairing; without it, pair rejects, as
        // pairsSyncsAndRemoves shows.
        Js.system("!grant android.permission.BLUETOOTH_CONNECT")
        Js.system("!card")
        card("setOwner", "[\"u1\"]")
        card("setEnabled", "[true]")
        // The last argument is 0 here and 1 when a removed card is paired again.
        val pair = card("pair", "[\"${StandInCard.ADDRESS}\",\"u1\",\"lib1\",0]")!!
        assertTrue(pair, pair.startsWith("resolve "))
        return JSONObject(pair.removePrefix("resolve "))
    }

    @Test fun pairsSyncsAndRemoves() {
        // isSupported answers synchronously with "return", while state and pairing come back as
        // resolved promises.
        assertEquals("return true", card("isSupported"))
        // BLUETOOTH_CONNECT is not granted yet.
        assertEquals("resolve {\"bluetooth\":\"unauthorized\",\"connection\":\"idle\"}", card("getState"))
        assertEquals("reject CARD_PAIR_FAILED error", card("pair", "[\"${StandInCard.ADDRESS}\",\"u1\",\"lib1\",0]"))
        val paired = pair()
        // The display name is "Bridebex " followed by the last four hex digits of the card id in
        // upper case: 1a2f gives 1A2F.
        assertEquals("4d49524100011a2f", paired.getString("cardId"))
        assertEquals("Bridebex 1A2F", paired.getString("name"))
        // Enabled, the bound card syncs: both segments cross, are verified, converted and saved.
        val first = "card-4d49524100011a2f-1-1.m4a"
        val second = "card-4d49524100011a2f-1-2.m4a"
        event("onSegmentSaved", 0, first)
        event("onSegmentSaved", 0, second)
        // Each saved segment has a JSON journal in recordings naming its id, its original under
        // card/, and a URI of a file that is not empty.
        val journal = JSONObject(File(app.filesDir, "recordings/$first.json").readText())
        assertEquals(first, journal.getString("id"))
        assertEquals("card/$first", journal.getJSONObject("card").getString("original"))
        assertTrue(File(URI(journal.getString("uri"))).length() > 0)
        val state = body(event("onState", 0, "\"batteryPct\""))
        assertEquals(87, state.getInt("batteryPct"))
        assertEquals("lib1", state.getJSONObject("card").getString("libraryId"))
        // Both originals are listed until one is released; the release resolves null and drops
        // only that name.
        assertEquals("resolve [\"$first\",\"$second\"]", card("listOriginals"))
        assertEquals("resolve null", card("releaseOriginal", "[\"$first\"]"))
        assertEquals("resolve [\"$second\"]", card("listOriginals"))

        val mark = Js.events.size
        Js.system("!card record")
        card("syncNow")
        event("onSegmentSaved", mark, "card-4d49524100011a2f-1-3.m4a")

        // Everything is committed, so the card lets the binding go.
        assertEquals("resolve \"removed\"", card("remove", "[false,false]"))
        val after = JSONObject(card("getState")!!.removePrefix("resolve "))
        assertEquals("idle", after.getString("connection"))
        assertFalse(after.has("card"))
        assertTrue(card("diagnostics")!!.contains("engine pair=paired"))
        // This test never grants android.hardware.nfc, so NFC reports "unsupported".
        assertEquals("return \"unsupported\"", card("nfcState"))
        // A removed card can be paired again: the bond is made afresh through createBond.
        val again = card("pair", "[\"${StandInCard.ADDRESS}\",\"u1\",\"lib1\",1]")
        assertTrue("$again", again!!.contains("Bridebex 1A2F"))
    }

    @Test fun companionWakeArmsTheSync() {
        Js.system("!grant android.permission.BLUETOOTH_CONNECT")
        Js.system("!card")
        card("setOwner", "[\"u1\"]")
        assertTrue(card("pair", "[\"${StandInCard.ADDRESS}\",\"u1\",\"lib1\",0]")!!.startsWith("resolve "))
        // Pairing while sync is still disabled leaves the connection idle.
        assertEquals("idle", JSONObject(card("getState")!!.removePrefix("resolve ")).getString("connection"))
        // A later process: sync was left on, and the system starts the companion service when the card appears.
        app.getSharedPreferences("bridebex_card", 0).edit().putBoolean("enabled", true).commit()
        settle()
        // Clearing app makes CardController start afresh, as in a new process, with the stored
        // enabled flag set.
        CardController::class.java.getDeclaredField("app").apply { isAccessible = true }.set(CardController, null)
        val mark = Js.events.size
        // Only creating the companion service is needed for the controller to start syncing.
        Robolectric.buildService(CardCompanionService::class.java).create()
        event("onState", mark, "\"connection\":\"syncing\"")
    }

    @Test fun scanFindsTheCardWhoseCompanionWakeArmsTheSync() {
        Js.system("!grant android.permission.BLUETOOTH_CONNECT")
        Js.system("!card")
        card("startScan", "[\"Bridebex 9999\"]")
        // A scan for a name no card advertises ends with the scanFailed issue in the state.
        event("onState", 0, "\"issue\":\"scanFailed\"")
        val mark = Js.events.size
        card("startScan", "[\"Bridebex 1A2F\"]")
        // Answers the pending activity request with -1, the value of Activity.RESULT_OK, after
        // which the card is reported as found.
        Js.system("!result -1")
        val found = body(event("onScanResult", mark))
        assertEquals(StandInCard.ADDRESS, found.getString("id"))
        assertEquals("Bridebex 1A2F", found.getString("name"))
        card("setOwner", "[\"u1\"]")
        assertTrue(card("pair", "[\"${found.getString("id")}\",\"u1\",\"lib1\",0]")!!.startsWith("resolve "))
        // A later process with sync left on: the associated card switched on wakes the companion service.
        app.getSharedPreferences("bridebex_card", 0).edit().putBoolean("enabled", true).commit()
        settle()
        CardController::class.java.getDeclaredField("app").apply { isAccessible = true }.set(CardController, null)
        val woken = Js.events.size
        Js.system("!card")
        event("onSegmentSaved", woken, "card-4d49524100011a2f-1-2.m4a")
    }

    @Test fun installsFirmwareAndRelaysAQuestion() {
        pair()
        event("onState", 0, "\"firmwareVersion\":100")
        val image = ByteArray(20_000) { (it * 31).toByte() }
        val file = File(app.cacheDir, "fw.bin").apply { writeBytes(image) }
        // Lower-case hex SHA-256 of the image, the form the install call takes.
        val sha = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
        val signature = "ab".repeat(64)
        // A reversed digest and a size one byte short are both answered "badFile".
        assertEquals("resolve \"badFile\"", card("installFirmware", "[\"${file.path}\",101,1,\"${sha.reversed()}\",\"$signature\",20000]"))
        assertEquals("resolve \"badFile\"", card("installFirmware", "[\"${file.path}\",101,1,\"$sha\",\"$signature\",19999]"))
        val mark = Js.events.size
        assertEquals("resolve \"ok\"", card("installFirmware", "[\"file://${file.path}\",101,1,\"$sha\",\"$signature\",20000]"))
        event("onState", mark, "\"state\":\"sending\"")
        event("onState", mark, "\"state\":\"installed\"")
        event("onState", mark, "\"firmwareVersion\":101")

        val asked = Js.events.size
        Js.system("!card ask")
        val question = body(event("onQuestion", asked))
        assertEquals(16_000, question.getInt("sampleRate"))
        assertEquals(505, question.getInt("durationMs"))
        // A "thinking" reply with no text comes first; the answer that follows reaches the card
        // and is confirmed by onAskDelivered.
        card("askReply", "[${question.getInt("askId")},\"thinking\",null,0]")
        card("askReply", "[${question.getInt("askId")},\"answer\",\"Tomorrow at nine\",0]")
        assertTrue(body(event("onAskDelivered", asked)).getBoolean("ok"))
        assertEquals("Tomorrow at nine", StandInCard.current!!.lastAnswer)
    }

    @Test fun writesTagsOnlyWithNfcAndHttps() {
        Js.system("!grant android.hardware.nfc")
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app))
        // The user has switched NFC off in the settings.
        adapter.setEnabled(false)
        assertEquals("return \"off\"", card("nfcState"))
        // With NFC off the write fails at once; with NFC on, an http link fails too, and reader
        // mode is never entered.
        assertEquals("resolve \"error\"", card("writeTag", "[\"https://bridebex.dev/c/1\",\"p\",\"d\"]"))
        adapter.setEnabled(true)
        assertEquals("return \"on\"", card("nfcState"))
        assertEquals("resolve \"error\"", card("writeTag", "[\"http://bridebex.dev/c/1\",\"p\",\"d\"]"))
        assertFalse(adapter.isInReaderMode)

        // A write waits for a tag: its promise settles later, on cancel or on the tag.
        val settled = mutableListOf<String>()
        // Collects promises that settle after card() has returned; the 200 ms timeout makes a
        // write that waits for a tag return null quickly.
        Js.out = { if (it.startsWith("resolve")) settled += it }
        Js.timeoutMs = 200
        try {
            assertNull(card("writeTag", "[\"https://bridebex.dev/c/1\",\"p\",\"d\"]"))
            assertTrue(adapter.isInReaderMode)
            // Cancelling settles the waiting write as "cancelled" and leaves reader mode.
            card("cancelTagWrite")
            assertEquals(listOf("resolve \"cancelled\""), settled)
            assertFalse(adapter.isInReaderMode)

            assertNull(card("writeTag", "[\"https://bridebex.dev/c/1\",\"p\",\"d\"]"))
            // A mock tag that offers no usable technology settles the write as "unsupportedTag",
            // and reader mode ends.
            adapter.dispatchTagDiscovered(ShadowNfcAdapter.createMockTag())
            assertEquals("resolve \"unsupportedTag\"", settled.last())
            assertFalse(adapter.isInReaderMode)
        } finally {
            // Restores quiet output and the 15-second timeout for later tests.
            Js.out = {}
            Js.timeoutMs = 15_000
        }
    }

    @Test fun writesTheLinkOnATagHeldToThePhone() {
        Js.system("!grant android.hardware.nfc")
        val settled = mutableListOf<String>()
        // Every output line is collected here, so the list must hold exactly the three settlements
        // and nothing else.
        Js.out = { settled += it }
        Js.timeoutMs = 200
        try {
            assertNull(card("writeTag", "[\"https://bridebex.dev/c/4d49524100011a2f\",\"p\",\"d\"]"))
            assertEquals("tag https://bridebex.dev/c/4d49524100011a2f", Js.system("!tag"))
            assertEquals(listOf("resolve \"written\""), settled)
            // A link longer than the tag holds, and a locked tag: neither is written.
            assertNull(card("writeTag", "[\"https://bridebex.dev/c/${"0".repeat(140)}\",\"p\",\"d\"]"))
            assertEquals("tag blank", Js.system("!tag"))
            assertNull(card("writeTag", "[\"https://bridebex.dev/c/1\",\"p\",\"d\"]"))
            // A locked tag settles the write as "readOnly" and is left blank.
            assertEquals("tag blank", Js.system("!tag readonly"))
            assertEquals(listOf("resolve \"written\"", "resolve \"tooSmall\"", "resolve \"readOnly\""), settled)
        } finally {
            Js.out = {}
            Js.timeoutMs = 15_000
        }
    }
}
