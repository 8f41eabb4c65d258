/*
 * Checks the scan screen's rules one scenario per test under Robolectric. The scenarios are the
 * start-up rejections and page-limit clamp, a resumed session, capture outcomes, the page limit,
 * and a failing save. Sessions are seeded through a ScanSessionStore at the path the activity
 * restores from. Each activity is launched directly or through Js.call. Outcomes are read from the
 * activity's fields, the store and Robolectric shadows, using the helpers from the flow test.
 */
package dev.bridebex.evo.scanner

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.recyclerview.widget.RecyclerView
import dev.bridebex.evo.start.Js
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanActivityRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same cache path the flow test expects to be removed, so what is saved here is what a
     * launched activity restores.
     */
    private val store = ScanSessionStore(File(app.cacheDir, "bridebex-scans/session"))

    /**
     * setup() runs create through resume, so the session is restored by the time the activity is
     * returned.
     */
    private fun launch(maxPages: Int = 50): DocumentScanActivity {
        val intent = Intent(app, DocumentScanActivity::class.java).putExtra(DocumentScanActivity.EXTRA_MAX_PAGES, maxPages)
        return Robolectric.buildActivity(DocumentScanActivity::class.java, intent).setup().get()
    }

    /**
     * Reserves a new source name in the store and writes a 200×300 JPEG under it, so a page can
     * point at a real file.
     */
    private fun source(color: Int = Color.WHITE): File = store.newSourceFile().also { jpeg(store.dir, it.name, 200, 300, color) }

    /**
     * The list is picked by its adapter, and the holder must be bound before it can be clicked.
     */
    private fun openPage(a: DocumentScanActivity, index: Int) {
        val list = a.window.decorView.all().filterIsInstance<RecyclerView>().single { it.adapter === a.reviewAdapter }
        settle { list.findViewHolderForAdapterPosition(index) != null }
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    @Test
    fun scanChecksPermissionAndCameraClampsMaxPagesAndResolvesNullOnClose() {
        assertEquals("reject scanner_camera_denied Camera permission is not granted.", Js.call("BridebexDocumentScanner", "scan", "[{}]"))
        Js.system("!grant android.permission.CAMERA")
        // Permission is checked before the camera, so each grant moves the rejection one step
        // further.
        assertEquals("reject scanner_unavailable This device has no camera.", Js.call("BridebexDocumentScanner", "scan", "[{}]"))
        Js.system("!grant android.hardware.camera.any")
        val opened = watchScans()
        // maxPages 500 is clamped to 200; the label given as the number 7 falls back to its key
        // "close", while "Fotos" replaces gallery.
        assertNull(Js.call("BridebexDocumentScanner", "scan", """[{"maxPages":500,"labels":{"close":7,"gallery":"Fotos"}}]"""))
        val a = opened.single()
        assertEquals(200, a.intent.getIntExtra(DocumentScanActivity.EXTRA_MAX_PAGES, 0))
        // A label that is not a string shows its key.
        assertNotNull(a.view("Fotos"))
        assertNotNull(a.view("close"))
        a.click("close")
        assertEquals("resolve null", Js.system("!wait 50"))
    }

    @Test
    fun killedSessionResumesAPageIsCroppedAgainAndADeleteIsUndone() {
        val page = ScanPage.create(source().name, ScanGeometry.insetQuad(), false)
        val pending = ScanPage.create(source().name, ScanGeometry.fullQuad(), true)
        store.save(ScanSnapshot(listOf(page), pending))
        // No page or pending entry names this file, and launching deletes it.
        val orphan = File(store.dir, "src-orphan").apply { writeText("x") }

        val a = launch()
        assertEquals(listOf(page.id), a.pages.map { it.id })
        assertEquals(pending.id, a.pending?.id)
        assertNotNull(a.crop())
        assertFalse(orphan.exists())
        settle { a.pages.single().isRenderCurrent }

        // Retaking drops the pending picture and its file.
        a.click("retake")
        assertNull(a.crop())
        assertNull(store.load().pending)
        assertFalse(store.file(pending.sourceName).exists())

        // Cropping a page of the document again goes back to the review with its new corners.
        a.click("pages")
        openPage(a, 0)
        a.click("crop")
        a.dragCorner(2, 0.8f, 0.9f)
        a.click("confirm")
        // corners[5] is corner 2's y. Cropping again keeps the same page and raises its revision
        // by one.
        assertEquals(0.9f, a.pages.single().corners[5], 0.02f)
        assertEquals(page.revision + 1, a.pages.single().revision)
        assertNull(a.crop())

        openPage(a, 0)
        // The delete reaches the store at once, and undo restores the page with its new corners
        // and saves it again.
        a.click("delete")
        assertTrue(a.pages.isEmpty())
        assertTrue(store.load().pages.isEmpty())
        a.click("undo")
        assertEquals(listOf(page.id), a.pages.map { it.id })
        assertEquals(0.9f, a.pages.single().corners[5], 0.02f)
        assertEquals(listOf(page.id), store.load().pages.map { it.id })
    }

    @Test
    fun shutterPathRunsThroughTheCaptureCallback() {
        val a = launch()
        // The stand-in camera sees a light sheet: the shutter opens the crop screen with the sheet's
        // corners (stand-in model), kept as pending until confirmed.
        Js.system("!lens ${jpeg(app.filesDir, "sheet.jpg", 400, 300, Color.WHITE)}")
        a.click("shutter")
        settle { a.crop() != null }
        assertFalse(a.capturing)
        assertTrue(a.pending!!.detected)
        // Indices 0 and 4 are the x of corners TL and BR; jpeg draws the sheet across 10–90 % of
        // the frame.
        assertEquals(0.1f, a.pending!!.corners[0], 0.03f)
        assertEquals(0.9f, a.pending!!.corners[4], 0.03f)
        a.click("confirm")
        assertEquals(1, a.pages.size)

        // Held in view, the outline takes the sheet again by itself, straight into the pages.
        settle { a.pages.size == 2 }
        assertNull(a.pending)
        assertNull(a.crop())
        Js.system("!lens ${jpeg(app.filesDir, "desk.jpg", 400, 300, Color.DKGRAY)}")
        val sheets = a.pages.map { it.sourceName }

        val shot = source(Color.DKGRAY)
        // capturing is set by hand as the shutter would set it; each outcome must clear it, which
        // settle waits for.
        a.capturing = true
        ShutterCaptureCallback(shot, a, auto = true).onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(shot)))
        settle { !a.capturing }
        // Without a detected quad even an automatic capture goes to the crop screen, kept as pending.
        assertEquals(shot.name, a.pending?.sourceName)
        assertEquals(shot.name, store.load().pending?.sourceName)
        assertNotNull(a.crop())
        a.click("retake")

        val broken = File(store.dir, "src-broken").apply { writeText("not a picture") }
        a.capturing = true
        ShutterCaptureCallback(broken, a, auto = false).onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(broken)))
        settle { !a.capturing }
        // An image that cannot be decoded is deleted, and nothing becomes pending.
        assertFalse(broken.exists())
        assertNull(a.pending)

        val failed = source()
        a.capturing = true
        // On a capture error the target file is removed and the page list stays unchanged.
        ShutterCaptureCallback(failed, a, auto = false).onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "x", null))
        settle { !a.capturing }
        assertFalse(failed.exists())
        assertEquals(sheets, a.pages.map { it.sourceName })
    }

    @Test
    fun maxPagesLimitsGalleryImportsAndTheShutter() {
        val a = launch(maxPages = 1)
        a.click("gallery")
        // Robolectric records the started activity rather than running it, so the result is fed
        // back by hand.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val first = Uri.fromFile(jpeg(app.filesDir, "1.jpg", 300, 200, Color.RED))
        val second = Uri.fromFile(jpeg(app.filesDir, "2.jpg", 300, 200, Color.BLUE))
        // Two picks with room for one page: only the first reaches the crop, and nothing is
        // pending after it is confirmed.
        val result = Intent().apply { clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) } }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result)
        settle { a.crop() != null }
        a.click("confirm")
        settle { a.pages.size == 1 }
        assertNull(a.crop())
        assertNull(a.pending)

        a.click("gallery")
        // At the limit, the gallery starts nothing and shows a maxPages message. Clearing messages
        // makes the shutter check see its own message, not the leftover one.
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertNotNull(a.view("maxPages"))
        a.messages.removeAllViews()
        a.click("shutter")
        assertNotNull(a.view("maxPages"))
    }

    @Test
    fun saveThatCannotRenderFinishesWithAnErrorAndKeepsTheSession() {
        // ensure() makes the directory before the undecodable file is written into it.
        val bad = File(store.ensure().dir, "src-bad").apply { writeText("not a picture") }
        store.save(ScanSnapshot(listOf(ScanPage.create(bad.name, ScanGeometry.insetQuad(), false)), null))
        val a = launch()
        a.click("pages")
        a.click("save")
        settle { a.isFinishing }
        // Rendering fails, so the activity finishes with RESULT_ERROR and an error naming the
        // source, and the session keeps its page.
        assertEquals(DocumentScanActivity.RESULT_ERROR, shadowOf(a).resultCode)
        assertTrue(shadowOf(a).resultIntent.getStringExtra("error")!!.contains("src-bad"))
        assertEquals(1, store.load().pages.size)

        // A fresh launch restores that page; close cancels the scan and deletes the session
        // directory.
        val b = launch()
        b.click("close")
        assertTrue(b.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).resultCode)
        assertFalse(store.dir.exists())
    }
}
