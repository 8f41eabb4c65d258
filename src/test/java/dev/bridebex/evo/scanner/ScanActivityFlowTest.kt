/*
 * Drives one whole document scan under Robolectric with real graphics, using shared helpers that
 * step the main looper, find and click views by text, write test JPEGs and drag crop corners. The
 * scan starts through Js.call, and two gallery images arrive as one clip result. Each image is
 * cropped and confirmed into a page, and the review list reorders and edits the pages. Saving then
 * gives a PDF, which PDFBox opens and checks page by page before discard deletes it. Each step
 * waits with settle because rendering and saving finish later.
 */
package dev.bridebex.evo.scanner

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dev.bridebex.evo.start.Js
import java.io.File
import java.time.Duration
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Runs the main looper (and lets workers run) until [done], failing after [timeoutMs]. */
internal fun settle(timeoutMs: Long = 20_000, done: () -> Boolean) {
    // The loop alternates a real 10 ms sleep, which gives background threads time, with 10 ms of
    // virtual time on the paused main looper, so posted or briefly delayed callbacks run.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Throws IllegalStateException once the deadline passes, so a missed condition fails the
        // test instead of hanging it.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/**
 * Lazy and depth first, parent before children; a plain View yields only itself.
 */
internal fun View.all(): Sequence<View> =
    sequenceOf(this) + if (this is ViewGroup) (0 until childCount).asSequence().flatMap { getChildAt(it).all() } else emptySequence()

/** The view showing [text] or described by it; the screens are in front, so they are searched first. */
internal fun Activity.view(text: String): View? = window.decorView.all().toList().reversed()
    .firstOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription == text }

/**
 * Fails with the text as message when no listener handles the click; a missing view throws
 * NullPointerException from the !!.
 */
internal fun Activity.click(text: String) = assertTrue(text, view(text)!!.performClick())

/** Every DocumentScanActivity that the app creates from now on. */
internal fun watchScans(): List<DocumentScanActivity> {
    // Only activities created after registration are caught, so call this before starting the
    // scan.
    val opened = mutableListOf<DocumentScanActivity>()
    RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, state: Bundle?) { if (a is DocumentScanActivity) opened += a }
        override fun onActivityStarted(a: Activity) = Unit
        override fun onActivityResumed(a: Activity) = Unit
        override fun onActivityPaused(a: Activity) = Unit
        override fun onActivityStopped(a: Activity) = Unit
        override fun onActivitySaveInstanceState(a: Activity, state: Bundle) = Unit
        override fun onActivityDestroyed(a: Activity) = Unit
    })
    return opened
}

/**
 * The rectangle is inset 10 % per side: 400×300 gives a rect from (40,30) to (360,270).
 */
internal fun jpeg(dir: File, name: String, width: Int, height: Int, color: Int): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        drawColor(Color.DKGRAY)
        drawRect(width * 0.1f, height * 0.1f, width * 0.9f, height * 0.9f, Paint().apply { this.color = color })
    }
    return File(dir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
}

/**
 * Null when there is no CropView, so tests use it both to find the crop screen and to check that
 * it closed.
 */
internal fun Activity.crop() = window.decorView.all().filterIsInstance<DocumentScanActivity.CropView>().singleOrNull()

/** Drags the crop view's corner [index] to the normalised point (x, y) of its image. */
internal fun Activity.dragCorner(index: Int, x: Float, y: Float) {
    val crop = crop()!!
    // Layout and bitmap loading finish later; without both, the scale below would be zero or fail
    // on a null bitmap.
    settle { crop.width > 0 && crop.bitmap != null }
    val bitmap = crop.bitmap!!
    val corners = crop.corners
    // Assumes a fit-centre image: a 400×300 bitmap in a 1000×600 view gives scale min(2.5, 2) = 2,
    // left (1000−800)/2 = 100, top 0.
    val scale = minOf(crop.width.toFloat() / bitmap.width, crop.height.toFloat() / bitmap.height)
    val left = (crop.width - bitmap.width * scale) / 2
    val top = (crop.height - bitmap.height * scale) / 2
    fun at(fx: Float, fy: Float) = floatArrayOf(left + fx * bitmap.width * scale, top + fy * bitmap.height * scale)
    // corners holds normalised pairs with corner i at 2i and 2i+1, so the press starts on the
    // handle's current spot.
    val from = at(corners[index * 2], corners[index * 2 + 1])
    val to = at(x, y)
    val t = SystemClock.uptimeMillis()
    // The move jumps straight to the target, so the view must accept one large move between down
    // and up.
    for ((action, p) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0], p[1], 0))
    }
}

/**
 * Native mode gives real bitmap drawing, decoding and JPEG compression, which the crop, render and
 * PDF checks need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanActivityFlowTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun twoGalleryPagesCroppedEditedReorderedAndSavedAsOnePdf() {
        val app = RuntimeEnvironment.getApplication()
        val opened = watchScans()
        Js.system("!grant android.permission.CAMERA")
        Js.system("!grant android.hardware.camera.any")
        // "{count}" in the label is filled in, which is why the review opens through the text "2
        // Seiten".
        val options = """{"labels":{"pages":"{count} Seiten"},"maxPages":5}"""
        assertNull(Js.call("BridebexDocumentScanner", "scan", "[$options]"))
        val a = opened.single()
        // While a scan is open, a second call is rejected at once with scanner_busy.
        assertEquals("reject scanner_busy The scanner is already open.", Js.call("BridebexDocumentScanner", "scan", "[{}]"))

        a.click("gallery")
        Js.system("!wait 50")
        val landscape = jpeg(tmp.root, "a.jpg", 400, 300, Color.RED)
        val portrait = jpeg(tmp.root, "b.jpg", 300, 400, Color.BLUE)
        // Result code −1 is RESULT_OK. Per the settles below, the first URI opens the crop and the
        // second becomes pending after the first is confirmed.
        Js.system("""!result -1 {"clip":["${Uri.fromFile(landscape)}","${Uri.fromFile(portrait)}"]}""")
        settle { a.pending != null && a.crop() != null }
        a.dragCorner(0, 0.2f, 0.25f)
        a.click("confirm")
        settle { a.pages.size == 1 && a.pending != null }
        a.click("confirm")
        settle { a.pages.size == 2 && a.pages.all { it.isRenderCurrent } }
        assertEquals(0.2f, a.pages[0].corners[0], 0.02f)
        assertEquals(0.25f, a.pages[0].corners[1], 0.02f)

        // Review: drag the second page to the front through the list's own touch helper.
        a.click("2 Seiten")
        val list = a.window.decorView.all().filterIsInstance<RecyclerView>().single { it.adapter === a.reviewAdapter }
        settle { list.findViewHolderForAdapterPosition(1) != null }
        // The touch helper is taken as the list's first decoration, and its callback field is
        // private, so reflection drives the drag.
        val helper = list.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
        val (first, second) = a.pages.map { it.id }
        val held = list.findViewHolderForAdapterPosition(0)!!
        // onMove followed by clearView matches how a finished drag ends, after which a.pages must
        // be swapped.
        callback.onMove(list, held, list.findViewHolderForAdapterPosition(1)!!)
        callback.clearView(list, held)
        assertEquals(listOf(second, first), a.pages.map { it.id })

        // The landscape page, now second, goes grey and turns a quarter.
        settle { list.findViewHolderForAdapterPosition(1) != null }
        // After the swap, index 1 is the landscape page, so its edits show on pages[1] while
        // pages[0] keeps ENHANCE.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        a.click("filterGrey")
        a.click("rotate")
        assertEquals(ScanFilter.GREY, a.pages[1].filter)
        assertEquals(90, a.pages[1].rotation)
        assertEquals(ScanFilter.ENHANCE, a.pages[0].filter)
        a.click("back")
        a.click("save")

        var outcome = ""
        // Every poll's return is appended until the text starts with resolve; the rest is the JSON
        // result.
        settle { outcome += Js.system("!wait 50"); outcome.startsWith("resolve") }
        val result = JSONObject(outcome.removePrefix("resolve "))
        assertEquals(2, result.getInt("pageCount"))
        val pdf = File(Uri.parse(result.getString("uri")).path!!)
        assertEquals(pdf.length(), result.getLong("size"))
        assertEquals(File(app.cacheDir, "bridebex-scans").canonicalPath, pdf.parentFile!!.canonicalPath)
        Loader.loadPDF(pdf).use { doc ->
            assertEquals(2, doc.numberOfPages)
            // single() throws unless each page holds exactly one image XObject.
            val images = doc.pages.map { p -> p.resources.xObjectNames.map { p.resources.getXObject(it) }.single() as PDImageXObject }
            assertEquals("DeviceRGB", images[0].colorSpace.name)
            assertEquals("DeviceGray", images[1].colorSpace.name)
            // Both are taller than wide: the portrait source, and the landscape page after its 90°
            // turn.
            assertTrue(images[0].height > images[0].width && images[1].height > images[1].width)
        }
        // The session is gone once the PDF is handed over.
        assertFalse(File(app.cacheDir, "bridebex-scans/session").exists())

        val uri = result.getString("uri")
        // discard deletes a PDF it wrote and resolves true; for the gallery file it resolves false
        // and leaves the file in place.
        assertEquals("resolve true", Js.call("BridebexDocumentScanner", "discard", "[\"$uri\"]"))
        assertFalse(pdf.exists())
        assertEquals("resolve false", Js.call("BridebexDocumentScanner", "discard", "[\"${Uri.fromFile(landscape)}\"]"))
        assertTrue(landscape.exists())
    }
}
