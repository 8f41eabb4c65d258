/*
 * The scan screen that BridebexDocumentScanner opens. One activity shows the four ScanScreens as
 * views built in code: the camera (CameraX preview, shutter, torch, gallery, live outline and the
 * page strip), crop (drag the quad's corners), review (page grid, drag to reorder) and the page
 * editor (rotate, filter, crop again, delete). The pages live in a ScanSessionStore under
 * bridebex-scans/session, saved after every change, so a killed activity resumes them. Save
 * renders every page and writes one PDF into bridebex-scans, then finishes with its uri, page
 * count and size. Rendering, imports and thumbnails run on one worker thread; every view change
 * runs on the main thread.
 *
 * Label keys (a key not given shows itself): close, torch, gallery, shutter, pages/pagesOne
 * ({count}), cameraFailed, importFailed, maxPages ({count}), retake, cancel, confirm, cropInvalid,
 * back, addPage, save, saving, pageLabel ({index}), the ScanFilter labelKeys, rotate, crop,
 * delete, pageDeleted, undo.
 */
package dev.bridebex.evo.scanner

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * All state lives on the main thread: [pages] and [pending] are replaced with new lists or values
 * rather than changed in place, and each screen is rebuilt from them through setScreen. The
 * worker, the analysis executor and CameraX callbacks hand their results back through [main].
 * Before using a result, the posted block checks isDestroyed and, where it matters, the current
 * screen or page revision.
 */
class DocumentScanActivity : ComponentActivity() {

    /**
     * Results from the worker and the analysis thread are posted here so that views and [pages]
     * are only touched on the main thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Set first in onCreate, because buildCamera reads labels while it creates the camera
     * controls.
     */
    internal lateinit var labels: Labels
    internal lateinit var messages: MessageHost

    /** The pages in document order; every change is followed by [persist]. */
    internal var pages: List<ScanPage> = emptyList()

    /** A captured or imported page waiting on the crop screen, not yet in [pages]. */
    internal var pending: ScanPage? = null

    /** Set while a shutter press is in flight; ShutterCaptureCallback clears it. */
    @Volatile
    internal var capturing = false

    /** The review screen's list while that screen is shown, else null. */
    internal var reviewAdapter: ReviewAdapter? = null

    private lateinit var store: ScanSessionStore
    /**
     * Replaced in onCreate by the caller's extra, which is raised to at least 1, so an extra of 0
     * or less still allows one page.
     */
    private var maxPages = DEFAULT_MAX_PAGES
    /**
     * One thread, so imports, renders, thumbnails, capture callbacks and the final save run one at
     * a time in the order they were queued.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from [worker] so that live frames are never queued behind a long render or save.
     */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Volatile because the analyzer's isActive check reads it from the analysis thread while the
     * main thread changes it.
     */
    @Volatile
    private var screen = ScanScreen.CAMERA
    /**
     * True while the crop screen edits a page already in [pages]; setScreen clears it on any
     * screen other than CROP, and cancelCrop uses it to go back to the review instead of dropping
     * [pending].
     */
    private var recrop = false
    /**
     * Once set, it is never cleared; both outcomes of save finish the activity.
     */
    private var saving = false
    /**
     * Picked gallery uris waiting their turn; nextImport takes one each time a crop screen closes.
     */
    private val imports = ArrayDeque<Uri>()

    /**
     * Filled by detectorOrLoad; [detectorLoaded] makes a failed load final, so later calls return
     * null without trying again.
     */
    private var detector: DocQuadDetector? = null
    private var detectorLoaded = false

    // Camera screen.
    private lateinit var overlay: FrameLayout
    private lateinit var previewView: SurfaceView
    private lateinit var outline: OutlineView
    private lateinit var torch: IconButton
    private lateinit var shutter: View
    private lateinit var doneButton: TextView
    private lateinit var stripAdapter: ReviewAdapter
    /**
     * Kept after the first bind so that updateCamera can unbind everything when the policy says
     * the camera must stop.
     */
    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    /**
     * A preview request that has not yet been given a surface; provideSurface serves it and then
     * clears it.
     */
    private var surfaceRequest: SurfaceRequest? = null
    private var torchOn = false

    /** Auto capture: the time a confident outline appeared, and whether it may fire again. */
    private var stableSince = 0L
    /**
     * A tick of 0 in [stableSince] means no outline is being timed.
     */
    private var autoArmed = true

    /** The page that the editor shows, by id. */
    private var editing: String? = null

    /**
     * The order matters: labels and the page limit are read before any view is built, and the
     * store is loaded before the views so that the camera strip and the first screen reflect the
     * resumed pages.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        labels = Labels(intent.getBundleExtra(EXTRA_LABELS) ?: Bundle())
        maxPages = intent.getIntExtra(EXTRA_MAX_PAGES, DEFAULT_MAX_PAGES).coerceAtLeast(1)
        store = ScanSessionStore(File(DocumentScannerModule.scansDir(cacheDir), "session")).ensure()
        // A session left by a killed activity resumes; files that it no longer names go.
        val snapshot = store.load()
        // Source and render files that the loaded snapshot does not mention are removed before
        // anything else uses the store.
        store.pruneUnreferenced(snapshot)
        pages = snapshot.pages
        pending = snapshot.pending

        // Three layers stacked from bottom to top: the camera, then the overlay that holds every
        // other screen, then the messages, so a message shows above whatever screen is current.
        val root = FrameLayout(this).apply { setBackgroundColor(ScanTheme.BACKGROUND) }
        root.addView(buildCamera(), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay = FrameLayout(this)
        root.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        messages = MessageHost(this).apply {
            // Bottom padding of nine spacing units keeps messages off the lower edge of the
            // screen.
            setPadding(0, 0, 0, dpi(ScanTheme.SPACE_DP * 9))
        }
        root.addView(messages, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)

        // Pages resumed from a killed session whose render no longer matches their edits are
        // queued for rendering again.
        pages.filterNot { it.isRenderCurrent }.forEach { render(it) }
        // A page left waiting for its crop reopens on the crop screen; otherwise the scan starts
        // at the camera.
        pending?.let { showCrop(it, returnToReview = false) } ?: showCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown takes no new tasks but lets queued ones finish; their posted results are
        // dropped by the isDestroyed checks.
        worker.shutdown()
        analysisExecutor.shutdown()
    }

    @Deprecated("Deprecated in Java")
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Back steps out one screen at a time. CROP cancels the crop, which returns to the review
        // when a page is being cropped again. EDITOR returns to the review, REVIEW returns to the
        // camera, and on the camera it cancels the whole scan and clears the session.
        when (screen) {
            ScanScreen.CROP -> cancelCrop()
            ScanScreen.EDITOR -> showReview()
            ScanScreen.REVIEW -> showCamera()
            ScanScreen.CAMERA -> cancel()
        }
    }

    // ---- Session ----

    internal fun persist() {
        // Writes [pending] together with [pages], so a crop in progress also survives the activity
        // being killed.
        store.save(ScanSnapshot(pages, pending))
    }

    internal fun addPage(page: ScanPage) {
        // The page is persisted before its render is queued, so a killed activity keeps the page
        // even if rendering never finished.
        pages = pages + page
        persist()
        render(page)
        refreshCameraChrome()
    }

    private fun replace(page: ScanPage) {
        // The page keeps its position in the document; only the entry with the same id is swapped.
        pages = pages.map { if (it.id == page.id) page else it }
        persist()
        render(page)
    }

    /** Renders one page on the worker; the result lands only while the page is unchanged. */
    private fun render(page: ScanPage) {
        // A failed render leaves the page without a current render; save tries to render it again.
        worker.execute {
            val rendered = try {
                PageRenderer.render(store, page)
            } catch (e: Exception) {
                null
            }
            main.post {
                // The result is matched by both id and revision, so a render of an older state is
                // thrown away. For example, if the page was rotated again before this render
                // finished, the newer render queued by replace is the one that lands.
                val current = pages.find { it.id == page.id && it.revision == page.revision }
                if (rendered == null || current == null || isDestroyed) return@post
                // The copy is made from the page as it is now in [pages], not from the page
                // captured when the render was queued.
                val updated = current.copy(rendered = rendered)
                pages = pages.map { if (it.id == updated.id) updated else it }
                persist()
                reviewAdapter?.update(updated)
                stripAdapter.update(updated)
                // The editor is rebuilt only if it still shows this same page, so the new render
                // replaces the empty or stale image.
                if (screen == ScanScreen.EDITOR && editing == updated.id) showEditor(updated)
            }
        }
    }

    /** Loads the rendered page's thumbnail on the worker and hands it over on the main thread. */
    internal fun loadThumbnail(page: ScanPage, done: (Bitmap?) -> Unit) {
        // With no rendered file yet, [done] gets null at once, on the caller's thread, and nothing
        // is queued.
        val name = page.rendered?.fileName ?: return done(null)
        worker.execute {
            // The limit is the thumbnail side converted from dp to whole pixels; decodeUpright may
            // return a bitmap up to about twice that on its long side.
            val bitmap = decodeUpright(store.file(name), dpi(THUMB_SIDE_DP))
            // The callback is dropped after destroy, so callers do not touch views that are gone.
            main.post { if (!isDestroyed) done(bitmap) }
        }
    }

    /** The edge detector, loaded once; null when the model cannot be loaded. */
    @Synchronized
    internal fun detectorOrLoad(): DocQuadDetector? {
        if (!detectorLoaded) {
            // The flag is set before the attempt, so a model that fails to load is never retried.
            detectorLoaded = true
            detector = try {
                DocQuadOrtRunner.load(this)?.let { DocQuadDetector(it) }
            } catch (e: Throwable) {
                null
            }
        }
        return detector
    }

    // ---- Camera ----

    private fun buildCamera(): View {
        val layer = FrameLayout(this)
        // A 3:4 box that both the preview and the 4:3 analysis frames fill, so the outline maps
        // by plain scaling.
        val box = object : FrameLayout(this) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val w = MeasureSpec.getSize(widthMeasureSpec)
                val h = MeasureSpec.getSize(heightMeasureSpec)
                // The box is the largest 3:4 portrait rectangle that fits. For example, a
                // 1080×2200 portrait space gives min(1080, 1650) = 1080 wide and 1440 tall, and a
                // 2200×1080 landscape space gives min(2200, 810) = 810 wide and 1080 tall.
                val bw = min(w, h * 3 / 4)
                val bh = bw * 4 / 3
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(bw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bh, MeasureSpec.EXACTLY),
                )
            }
        }
        previewView = SurfaceView(this)
        // Either callback may be the one that lets a waiting SurfaceRequest be served, because the
        // surface can become valid only after a resize; both try to serve it.
        previewView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = provideSurface()
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = provideSurface()
            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        })
        outline = OutlineView(this)
        box.addView(previewView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        box.addView(outline, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // WRAP_CONTENT with CENTER lets the box's own measure set its size, and the box is then
        // centred in the layer.
        layer.addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        val top = row().apply {
            val pad = dpi(ScanTheme.SPACE_DP)
            setPadding(pad, pad, pad, pad)
        }
        top.addView(IconButton(this, IconButton.Glyph.CLOSE).apply {
            contentDescription = labels["close"]
            setOnClickListener { cancel() }
        })
        // A weighted empty view pushes the torch button to the far end of the row.
        top.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        torch = IconButton(this, IconButton.Glyph.TORCH_OFF).apply {
            contentDescription = labels["torch"]
            // Hidden until bind finds that the bound camera has a flash unit.
            visibility = View.GONE
            setOnClickListener { toggleTorch() }
        }
        top.addView(torch)
        layer.addView(top, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))

        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = dpi(ScanTheme.SPACE_DP)
            setPadding(pad, 0, pad, pad)
        }
        // The compact strip shows the pages under the preview; tapping any of them opens the
        // review.
        stripAdapter = ReviewAdapter(labels, StripThumbnailLoader(this), compact = true) { showReview() }
        bottom.addView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@DocumentScanActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = stripAdapter
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val controls = row().apply { setPadding(0, dpi(ScanTheme.SPACE_DP), 0, 0) }
        controls.addView(IconButton(this, IconButton.Glyph.GALLERY).apply {
            contentDescription = labels["gallery"]
            setOnClickListener { pickFromGallery() }
        })
        controls.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        // A plain view styled as a round button; it stays clickable even at the page limit, and
        // capture then shows the limit message.
        shutter = View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ScanTheme.TEXT)
                setStroke(dpi(4f), ScanTheme.ACCENT_PROGRESS)
            }
            contentDescription = labels["shutter"]
            isClickable = true
            pressFeedback()
            setOnClickListener { capture(auto = false) }
        }
        controls.addView(shutter, LinearLayout.LayoutParams(dpi(72f), dpi(72f)))
        controls.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        // Its text and visibility are set by refreshCameraChrome, not here.
        doneButton = pill("", primary = true) { showReview() }
        controls.addView(doneButton)
        bottom.addView(controls, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layer.addView(bottom, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        return layer
    }

    /** Updates what the camera screen shows of the pages: the strip and the done button. */
    internal fun refreshCameraChrome() {
        stripAdapter.submit(pages)
        doneButton.text = labels.count("pages", pages.size)
        // INVISIBLE rather than GONE, so the button keeps its space and the row does not shift
        // when the first page arrives.
        doneButton.visibility = if (pages.isEmpty()) View.INVISIBLE else View.VISIBLE
        // Dimmed at the page limit as a hint only; capture itself enforces the limit.
        shutter.alpha = if (pages.size >= maxPages) 0.4f else 1f
    }

    /** Binds or unbinds the camera as [ScanCameraPolicy] says for the current state. */
    private fun updateCamera() {
        // The policy gets the screen, the crop mode, the saving flag and isFinishing; the camera
        // is released on any state where it answers false.
        val run = ScanCameraPolicy.shouldRun(screen, recrop, saving, isFinishing)
        if (!run) {
            provider?.unbindAll()
            camera = null
            imageCapture = null
            // Passing 0 × 0 makes the outline view draw nothing.
            outline.show(null, 0, 0)
            return
        }
        // An existing binding is kept as it is, so calling this on every screen change does not
        // rebind.
        if (camera != null) return
        val future = try {
            ProcessCameraProvider.getInstance(this)
        } catch (e: Exception) {
            cameraFailed()
            return
        }
        future.addListener({
            try {
                val cameraProvider = future.get()
                provider = cameraProvider
                // The state is checked again when the provider arrives, because the user may have
                // left the camera screen, or the activity may be finishing, while the future was
                // pending.
                if (camera != null || isDestroyed ||
                    !ScanCameraPolicy.shouldRun(screen, recrop, saving, isFinishing)
                ) return@addListener
                bind(cameraProvider)
            } catch (e: Exception) {
                cameraFailed()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bind(cameraProvider: ProcessCameraProvider) {
        val preview = Preview.Builder().build()
        // A new preview request replaces any older one still waiting, and the older one is told it
        // will get no surface so CameraX can drop it.
        preview.setSurfaceProvider { request ->
            surfaceRequest?.willNotProvideSurface()
            surfaceRequest = request
            provideSurface()
        }
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(
            analysisExecutor,
            LiveQuadAnalyzer(
                detector = ::detectorOrLoad,
                isActive = { screen == ScanScreen.CAMERA && !capturing },
                onResult = { quad, _, w, h -> main.post { onOutline(quad, w, h) } },
            ),
        )
        // Unbinding first clears any earlier use cases before the new set is bound to this
        // activity's lifecycle.
        cameraProvider.unbindAll()
        val bound = cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture, analysis)
        camera = bound
        imageCapture = capture
        // A new binding starts with the torch off, so the flag and the icon are reset to match.
        torchOn = false
        torch.currentGlyph = IconButton.Glyph.TORCH_OFF
        torch.visibility = if (bound.cameraInfo.hasFlashUnit()) View.VISIBLE else View.GONE
    }

    /** Hands the preview's surface to CameraX once both the request and the surface exist. */
    private fun provideSurface() {
        val request = surfaceRequest ?: return
        val holder = previewView.holder
        val surface = holder.surface
        if (surface == null || !surface.isValid) {
            // With no valid surface yet, the holder is asked for the requested size; the
            // surfaceCreated or surfaceChanged callback that follows calls this again.
            holder.setFixedSize(request.resolution.width, request.resolution.height)
            return
        }
        // The request is cleared before it is served, so it is handed a surface only once.
        surfaceRequest = null
        request.provideSurface(surface, ContextCompat.getMainExecutor(this)) {}
    }

    private fun cameraFailed() {
        // Both are cleared so that capture shows the failure message instead of using a camera
        // that did not bind.
        camera = null
        imageCapture = null
        if (!isDestroyed) messages.show(labels["cameraFailed"])
    }

    private fun toggleTorch() {
        // With no bound camera the press does nothing.
        val control = camera?.cameraControl ?: return
        torchOn = !torchOn
        control.enableTorch(torchOn)
        torch.currentGlyph = if (torchOn) IconButton.Glyph.TORCH_ON else IconButton.Glyph.TORCH_OFF
    }

    /**
     * Shows the live outline. An outline that stays confident for [AUTO_CAPTURE_MS] takes the
     * picture by itself, once, until the outline is lost again.
     */
    private fun onOutline(quad: DoubleArray?, frameWidth: Int, frameHeight: Int) {
        // Frames that arrive after the user has left the camera screen are ignored.
        if (isDestroyed || screen != ScanScreen.CAMERA) return
        outline.show(quad, frameWidth, frameHeight)
        val now = SystemClock.uptimeMillis()
        // Example: a quad first seen at tick 5000 sets stableSince = 5000; frames before 6200 only
        // redraw, a frame at 6200 or later fires one capture, and only a frame without a quad
        // re-arms it. At the page limit no capture fires, and the timer stays armed.
        if (quad == null) {
            stableSince = 0L
            autoArmed = true
        } else if (stableSince == 0L) {
            stableSince = now
        } else if (autoArmed && now - stableSince >= AUTO_CAPTURE_MS && pages.size < maxPages) {
            autoArmed = false
            capture(auto = true)
        }
    }

    private fun capture(auto: Boolean) {
        // A press is ignored while another capture is in flight or when the camera is not the
        // visible screen.
        if (capturing || screen != ScanScreen.CAMERA) return
        if (pages.size >= maxPages) {
            messages.show(labels.format("maxPages", "count" to maxPages))
            return
        }
        val capture = imageCapture
        // No bound capture use case, for example after a failed bind, is reported as a camera
        // failure.
        if (capture == null) {
            messages.show(labels["cameraFailed"])
            return
        }
        // Set before takePicture so that a second press or an auto capture is ignored until
        // ShutterCaptureCallback clears it.
        capturing = true
        val file = store.newSourceFile()
        // The callback runs on [worker], so its work is queued with renders and imports in order.
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            worker,
            ShutterCaptureCallback(file, this, auto),
        )
    }

    private fun pickFromGallery() {
        if (pages.size >= maxPages) {
            messages.show(labels.format("maxPages", "count" to maxPages))
            return
        }
        // Any image type, and several at once; onActivityResult reads both the single-uri and the
        // multiple-uri forms of the answer.
        val pick = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        try {
            startActivityForResult(pick, REQUEST_GALLERY)
        } catch (e: Exception) {
            messages.show(labels["importFailed"])
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the gallery request with an OK result and data goes on; a cancelled picker changes
        // nothing.
        if (requestCode != REQUEST_GALLERY || resultCode != RESULT_OK || data == null) return
        val clip = data.clipData
        // Several picks arrive as clipData, and a single pick as data.
        val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        // Only as many as there is room for are queued. For example, with a limit of 50 and 48
        // pages, picking 5 images queues the first 2.
        imports.addAll(uris.take(maxPages - pages.size))
        // While a crop is open the new uris wait; confirming or cancelling that crop calls
        // nextImport.
        if (pending == null) nextImport()
    }

    /** Copies the next picked image into the session and opens it on the crop screen. */
    private fun nextImport() {
        // An empty queue ends the import chain.
        val uri = imports.removeFirstOrNull() ?: return
        worker.execute {
            val file = store.newSourceFile()
            var quad: FloatArray? = null
            val source = try {
                // A null stream throws here, and the catch reports it as a failed import like any
                // other copy error.
                contentResolver.openInputStream(uri)!!.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
                // A file that readSourceInfo cannot read ends as null; a readable file with no
                // detected quad still imports, with [quad] left null.
                PageRenderer.readSourceInfo(file)?.also { quad = PageRenderer.detect(file, it, detectorOrLoad()) }
            } catch (e: Exception) {
                null
            }
            main.post {
                if (isDestroyed) return@post
                // The partial copy is deleted and the chain moves on to the next picked uri, so
                // one bad image does not stop the rest.
                if (source == null) {
                    file.delete()
                    messages.show(labels["importFailed"])
                    nextImport()
                    return@post
                }
                // Without a detected quad the page starts from the default inset quad; the last
                // argument tells whether the corners came from detection.
                val page = ScanPage.create(file.name, quad ?: ScanGeometry.insetQuad(), quad != null)
                // Persisted before the crop opens, so a killed activity reopens this same crop.
                pending = page
                persist()
                showCrop(page, returnToReview = false)
            }
        }
    }

    // ---- Screens ----

    private fun setScreen(next: ScanScreen, view: View?) {
        // The overlay holds only the current screen; a null view leaves the camera layer beneath
        // it exposed.
        overlay.removeAllViews()
        view?.let { overlay.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        screen = next
        // Dropped so that render does not update a list that is no longer shown.
        if (next != ScanScreen.REVIEW) reviewAdapter = null
        if (next != ScanScreen.CROP) recrop = false
        // Called last, after [screen] and [recrop] are set, because the camera policy reads both.
        updateCamera()
    }

    private fun showCamera() {
        setScreen(ScanScreen.CAMERA, null)
        refreshCameraChrome()
    }

    /**
     * Crops [page]: a new page (the pending one) joins the pages on confirm; a page of the
     * document ([returnToReview]) gets the new corners and the review opens again.
     */
    internal fun showCrop(page: ScanPage, returnToReview: Boolean) {
        // The view works on its own copy of the corners, so dragging changes nothing until
        // confirm.
        val crop = CropView(this, page.corners)
        val layout = screenLayout()
        layout.addView(crop, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val buttons = buttonRow()
        buttons.addView(pill(labels[if (returnToReview) "cancel" else "retake"], primary = false) { cancelCrop() })
        buttons.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        buttons.addView(pill(labels["confirm"], primary = true) {
            // Corners dragged past each other are put back in order; a quad that stays unusable
            // (crossed or flat) is not taken.
            val quad = ScanGeometry.ordered(ScanGeometry.denormalize(crop.corners, CROP_FRAME, CROP_FRAME))
            if (!ScanGeometry.isUsable(quad)) {
                messages.show(labels["cropInvalid"])
                return@pill
            }
            val corners = ScanGeometry.normalizeQuad(quad, CROP_FRAME, CROP_FRAME)
            if (returnToReview) {
                // The page is looked up again by id, so edits made to it since the crop opened are
                // kept; if it was deleted in the meantime, nothing is replaced.
                pages.find { it.id == page.id }?.let { replace(it.edited(corners = corners)) }
                showReview()
            } else {
                pending = null
                // Clearing [pending] and adding the page both lead to persist, so the page moves
                // from pending into the document.
                addPage(page.edited(corners = corners))
                if (imports.isEmpty()) showCamera() else nextImport()
            }
        })
        layout.addView(buttons)
        // Set before setScreen, because setScreen asks the camera policy, which reads [recrop]; on
        // a CROP screen setScreen leaves the flag as it is.
        recrop = returnToReview
        setScreen(ScanScreen.CROP, layout)
        val file = store.file(page.sourceName)
        // The source is decoded at about the display's longer side in pixels, which is enough to
        // fill the crop view.
        val side = max(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        worker.execute {
            val bitmap = decodeUpright(file, side)
            // Until the bitmap arrives, the crop view lays the corners over its whole area.
            main.post { if (!isDestroyed) crop.bitmap = bitmap }
        }
    }

    private fun cancelCrop() {
        // Cropping an existing page again ends without a change and returns to the review.
        if (recrop) {
            showReview()
            return
        }
        // The pending source file is deleted and the cleared pending state is persisted, so a
        // resumed session does not reopen it.
        pending?.let { store.file(it.sourceName).delete() }
        pending = null
        persist()
        if (imports.isEmpty()) showCamera() else nextImport()
    }

    private fun showReview() {
        // With no pages the review has nothing to show and the camera opens instead.
        if (pages.isEmpty()) {
            showCamera()
            return
        }
        val layout = screenLayout()
        val top = row()
        top.addView(IconButton(this, IconButton.Glyph.CLOSE).apply {
            contentDescription = labels["back"]
            setOnClickListener { showCamera() }
        })
        top.addView(text(labels.count("pages", pages.size), 18f).apply {
            setPadding(dpi(ScanTheme.SPACE_DP), 0, 0, 0)
        })
        layout.addView(top)
        val adapter = ReviewAdapter(labels, ReviewThumbnailLoader(this)) { showEditor(it) }
        val list = RecyclerView(this).apply {
            // A two-column grid; dragging in all four directions lets a page move to any cell.
            layoutManager = GridLayoutManager(this@DocumentScanActivity, 2)
            this.adapter = adapter
        }
        val dirs = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        // ReorderCallback gets the activity as well as the adapter it works with.
        ItemTouchHelper(ReorderCallback(dirs, adapter, this)).attachToRecyclerView(list)
        layout.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val buttons = buttonRow()
        buttons.addView(pill(labels["addPage"], primary = false) { showCamera() })
        buttons.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        buttons.addView(pill(labels["save"], primary = true) { save() })
        layout.addView(buttons)
        setScreen(ScanScreen.REVIEW, layout)
        // Set after setScreen, and it replaces any list from an earlier review screen.
        reviewAdapter = adapter
        adapter.submit(pages)
    }

    private fun showEditor(page: ScanPage) {
        // render and the thumbnail callback compare against this id, so late results for another
        // page are ignored.
        editing = page.id
        val layout = screenLayout()
        val image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            // The page's position counted from 1.
            contentDescription = labels.format("pageLabel", "index" to pages.indexOfFirst { it.id == page.id } + 1)
        }
        layout.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Before the first render finishes, no thumbnail exists and the image stays empty; render
        // calls showEditor again when the render lands.
        loadThumbnail(page) { bitmap -> if (editing == page.id && bitmap != null) image.setImageBitmap(bitmap) }

        val filters = row().apply { gravity = Gravity.CENTER }
        for (filter in ScanFilter.entries) {
            val selected = filter == page.filter
            filters.addView(text(labels[filter.labelKey], 14f).apply {
                gravity = Gravity.CENTER
                minHeight = dpi(ScanTheme.SEGMENT_HEIGHT_DP)
                setPadding(dpi(12f), 0, dpi(12f), 0)
                isSelected = selected
                if (selected) {
                    background = roundRect(ScanTheme.SELECTED_FILL, dp(ScanTheme.SEGMENT_HEIGHT_DP / 2))
                    setTextColor(ScanTheme.SELECTED_TEXT)
                }
                isClickable = true
                pressFeedback()
                // Tapping the filter that is already chosen does nothing.
                setOnClickListener { if (!selected) edit(page.id) { it.edited(filter = filter) } }
            })
        }
        layout.addView(filters)

        val buttons = buttonRow()
        buttons.addView(pill(labels["back"], primary = false) { showReview() })
        buttons.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        // Each press adds 90 to the rotation; this line does no wrapping.
        buttons.addView(pill(labels["rotate"], primary = false) { edit(page.id) { it.edited(rotation = it.rotation + 90) } })
        // The crop starts from the corners of [page] as they were when this editor was built.
        buttons.addView(pill(labels["crop"], primary = false) { showCrop(page, returnToReview = true) })
        buttons.addView(pill(labels["delete"], primary = false) { delete(page.id) })
        layout.addView(buttons)
        setScreen(ScanScreen.EDITOR, layout)
    }

    private fun edit(id: String, change: (ScanPage) -> ScanPage) {
        // An id that is no longer in [pages] ends the edit with no change.
        val page = pages.find { it.id == id } ?: return
        val updated = change(page)
        // The editor is rebuilt from the edited page at once; its image comes back when the new
        // render lands.
        replace(updated)
        showEditor(updated)
    }

    /** Deletes a page; the message offers to put it back where it was. */
    private fun delete(id: String) {
        val index = pages.indexOfFirst { it.id == id }
        // An id that is not found does nothing.
        if (index < 0) return
        val page = pages[index]
        pages = pages.filterNot { it.id == id }
        persist()
        refreshCameraChrome()
        // showReview falls back to the camera when the last page is gone.
        showReview()
        messages.show(labels["pageDeleted"], labels["undo"]) {
            // Undo is refused at the page limit, and it does nothing once the page is back, so a
            // second tap cannot add it twice.
            if (pages.size < maxPages && pages.none { it.id == id }) {
                // The index is capped at the current size. For example, with page 4 of 5 deleted
                // and then another page removed, size is 3, so the page goes back at the end,
                // index 3.
                pages = pages.toMutableList().apply { add(min(index, size), page) }
                persist()
                refreshCameraChrome()
                // The review is shown again when undo is tapped on the review or on the camera; on
                // other screens only the data and the camera strip change.
                if (screen == ScanScreen.REVIEW || screen == ScanScreen.CAMERA) showReview()
            }
        }
    }

    // ---- Finish ----

    /** Renders every page and writes one PDF into bridebex-scans, then finishes with it. */
    private fun save() {
        // A second press while saving, or a save with no pages, does nothing.
        if (saving || pages.isEmpty()) return
        saving = true
        // Runs after [saving] is set, so the camera policy sees the save in progress.
        updateCamera()
        messages.show(labels["saving"], durationMs = 0)
        // A snapshot of the list; the PDF and the page count come from these pages even if [pages]
        // is replaced while the worker runs.
        val document = pages
        worker.execute {
            try {
                val rendered = document.map { page ->
                    if (page.isRenderCurrent) page.rendered!! else PageRenderer.render(store, page)
                }
                val dir = DocumentScannerModule.scansDir(cacheDir).apply { mkdirs() }
                // The name carries the current time in milliseconds.
                val out = File(dir, "scan-${System.currentTimeMillis()}.pdf")
                // The value returned by the writer through use becomes the "size" extra.
                val size = try {
                    out.outputStream().use { stream ->
                        ScanPdfWriter.write(stream, rendered.map { PdfJpegPage(store.file(it.fileName), it.width, it.height, it.gray) })
                    }
                } catch (e: Exception) {
                    // A half-written PDF is deleted, and the error is passed on to the outer
                    // catch, which finishes with RESULT_ERROR.
                    out.delete()
                    throw e
                }
                main.post {
                    // The session is cleared only after the PDF is written, so any failure before
                    // this point leaves the pages in the store.
                    store.clear()
                    setResult(
                        RESULT_OK,
                        Intent()
                            .putExtra("uri", Uri.fromFile(out).toString())
                            .putExtra("pageCount", document.size)
                            .putExtra("size", size),
                    )
                    finish()
                }
            } catch (e: Exception) {
                // The session stays, so the next scan resumes these pages.
                main.post {
                    // A fixed message stands in when the exception has no message.
                    setResult(RESULT_ERROR, Intent().putExtra("error", e.message ?: "Saving the scan failed."))
                    finish()
                }
            }
        }
    }

    private fun cancel() {
        // Cancelling clears the session, so the next scan starts with no pages.
        store.clear()
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish, so isFinishing is already true when the camera policy is asked.
        updateCamera()
    }

    // ---- Small views ----

    private fun screenLayout() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(ScanTheme.BACKGROUND)
        val pad = dpi(ScanTheme.SPACE_DP)
        setPadding(pad, pad, pad, pad)
        // A clickable screen takes every touch it receives, so taps do not fall through to the
        // camera controls beneath the overlay.
        isClickable = true
    }

    private fun buttonRow() = row().apply { setPadding(0, dpi(ScanTheme.SPACE_DP), 0, 0) }

    private fun text(value: String, sizeSp: Float) = TextView(this).apply {
        text = value
        setTextColor(ScanTheme.TEXT)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }

    /**
     * Half-height corner radius rounds both ends into a pill; a primary pill uses the accent fill
     * and its text colour.
     */
    private fun pill(label: String, primary: Boolean, onClick: () -> Unit) = text(label, 15f).apply {
        gravity = Gravity.CENTER
        minHeight = dpi(ScanTheme.PILL_HEIGHT_DP)
        setPadding(dpi(18f), 0, dpi(18f), 0)
        background = roundRect(if (primary) ScanTheme.ACCENT else ScanTheme.SURFACE, dp(ScanTheme.PILL_HEIGHT_DP / 2))
        if (primary) setTextColor(ScanTheme.ON_ACCENT)
        isClickable = true
        pressFeedback()
        setOnClickListener { onClick() }
        // The layout params are set on the view itself, so a plain addView keeps the 8dp start
        // margin.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dpi(8f) }
    }

    /** The live outline over the preview, in analysis-frame pixels scaled to the view. */
    private class OutlineView(context: Context) : View(context) {
        private var quad: DoubleArray? = null
        private var frameWidth = 0
        private var frameHeight = 0
        private val path = Path()
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ScanTheme.ACCENT_FILL }
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ScanTheme.ACCENT
            style = Paint.Style.STROKE
            strokeWidth = context.dp(3f)
            strokeJoin = Paint.Join.ROUND
        }

        /**
         * Stores the values and asks for a redraw; a null quad or a 0-wide frame draws nothing.
         */
        fun show(quad: DoubleArray?, frameWidth: Int, frameHeight: Int) {
            this.quad = quad
            this.frameWidth = frameWidth
            this.frameHeight = frameHeight
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val q = quad ?: return
            if (frameWidth <= 0 || frameHeight <= 0) return
            // Each axis is scaled on its own. For example, a 480×640 frame in a 1080×1440 view
            // gives sx = sy = 2.25.
            val sx = width.toFloat() / frameWidth
            val sy = height.toFloat() / frameHeight
            path.reset()
            for (i in 0 until 4) {
                val x = q[i * 2].toFloat() * sx
                val y = q[i * 2 + 1].toFloat() * sy
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            canvas.drawPath(path, fill)
            canvas.drawPath(path, stroke)
        }
    }

    /** The source image fitted into the view with the page's quad; each corner can be dragged. */
    @SuppressLint("ViewConstructor")
    internal class CropView(context: Context, corners: FloatArray) : View(context) {
        /** Normalised TL, TR, BR, BL corners of the image shown. */
        val corners: FloatArray = corners.copyOf()
        var bitmap: Bitmap? = null
            set(value) {
                field = value
                invalidate()
            }
        /**
         * The index of the corner being dragged, or -1 when no drag is in progress.
         */
        private var dragging = -1
        private val image = RectF()
        private val path = Path()
        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ScanTheme.ACCENT
            style = Paint.Style.STROKE
            strokeWidth = context.dp(2f)
        }
        private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ScanTheme.TEXT }

        /** Where the image lies in the view; the whole view while the bitmap loads. */
        private fun imageRect(): RectF {
            val b = bitmap
            if (b == null || b.width <= 0 || b.height <= 0) {
                image.set(0f, 0f, width.toFloat(), height.toFloat())
            } else {
                // Fit-centre math. For example, a 3000×4000 bitmap in a 1080×1600 view gives scale
                // = min(0.36, 0.4) = 0.36, so the image is 1080×1440 with its top at 80.
                val scale = min(width.toFloat() / b.width, height.toFloat() / b.height)
                val w = b.width * scale
                val h = b.height * scale
                image.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
            }
            return image
        }

        override fun onDraw(canvas: Canvas) {
            val r = imageRect()
            // A null bitmap skips drawing the image, and the outline and handles still draw over
            // the whole view.
            bitmap?.let { canvas.drawBitmap(it, null, r, null) }
            path.reset()
            for (i in 0 until 4) {
                val x = r.left + corners[i * 2] * r.width()
                val y = r.top + corners[i * 2 + 1] * r.height()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            canvas.drawPath(path, line)
            for (i in 0 until 4) {
                canvas.drawCircle(
                    r.left + corners[i * 2] * r.width(),
                    r.top + corners[i * 2 + 1] * r.height(),
                    context.dp(10f),
                    handle,
                )
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val r = imageRect()
            // Before layout the rect is empty, so touches are refused.
            if (r.width() <= 0f || r.height() <= 0f) return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The nearest corner within reach of the finger is taken.
                    dragging = (0 until 4).minByOrNull {
                        hypot(r.left + corners[it * 2] * r.width() - event.x, r.top + corners[it * 2 + 1] * r.height() - event.y)
                    }?.takeIf {
                        hypot(r.left + corners[it * 2] * r.width() - event.x, r.top + corners[it * 2 + 1] * r.height() - event.y) <=
                            context.dp(TOUCH_SLOP_DP)
                    } ?: -1
                    return dragging >= 0
                }
                MotionEvent.ACTION_MOVE -> if (dragging >= 0) {
                    // Each corner is held to the image's bounds, from 0 to 1 on both axes.
                    corners[dragging * 2] = ((event.x - r.left) / r.width()).coerceIn(0f, 1f)
                    corners[dragging * 2 + 1] = ((event.y - r.top) / r.height()).coerceIn(0f, 1f)
                    invalidate()
                }
                // Lifting or cancelling ends the drag, and the return value below is then false.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = -1
            }
            return dragging >= 0
        }
    }

    companion object {
        const val EXTRA_LABELS = "dev.bridebex.evo.scanner.LABELS"
        const val EXTRA_MAX_PAGES = "dev.bridebex.evo.scanner.MAX_PAGES"
        /** The result code that DocumentScannerModule reads as an error, with an "error" extra. */
        const val RESULT_ERROR = 2
        private const val DEFAULT_MAX_PAGES = 50
        private const val REQUEST_GALLERY = 1
        private const val AUTO_CAPTURE_MS = 1_200L
        private const val THUMB_SIDE_DP = 400f
        private const val TOUCH_SLOP_DP = 40f
        /** The square frame that crop corners are checked in. */
        private const val CROP_FRAME = 1000

        /**
         * Decodes a JPEG no larger than about [maxSide] on its long side, turned upright; null when
         * the file is unreadable or gone (a session cleared while a thumbnail was queued).
         */
        internal fun decodeUpright(file: File, maxSide: Int): Bitmap? {
            // Sizes and rotation come from readSourceInfo; a null answer stops the decode before
            // the file is opened.
            val source = PageRenderer.readSourceInfo(file) ?: return null
            var sample = 1
            // inSampleSize doubles while half the long side is still at least maxSide. For
            // example, 4000 with a maxSide of 1080 gives 2 (4000 / 4 = 1000 < 1080), so about 2000
            // is decoded; the result stays below twice maxSide.
            while (max(source.width, source.height) / (sample * 2) >= maxSide) sample *= 2
            val bitmap = try {
                file.inputStream().use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
                }
            } catch (e: IOException) {
                null
            } ?: return null
            // An upright source is returned as decoded, with no copy.
            if (source.rotation == 0) return bitmap
            val matrix = Matrix().apply { postRotate(source.rotation.toFloat()) }
            // Rotated into a new bitmap with filtering; the decoded bitmap is not used after this.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
    }
}

// ---- UI helpers shared by the scanner's views ----

/** dp → px as a float. */
fun Context.dp(value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

/** dp → whole px, rounded. */
fun Context.dpi(value: Float): Int = (dp(value) + 0.5f).toInt()

/** A horizontal row whose children are centred vertically. */
fun Context.row(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

/** A solid rounded rectangle of [color] with corner [radius] px. */
fun roundRect(color: Int, radius: Float): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    cornerRadius = radius
}

/** Shrinks the view a little while it is pressed. */
@SuppressLint("ClickableViewAccessibility")
fun View.pressFeedback() {
    // The view shrinks to 94% while pressed and springs back when the touch lifts or is cancelled.
    setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN ->
                view.animate().scaleX(0.94f).scaleY(0.94f).setDuration(ScanTheme.PRESS_MS).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                view.animate().scaleX(1f).scaleY(1f).setDuration(ScanTheme.PRESS_MS).start()
        }
        // The touch goes on to the view's own handling, so clicks still fire.
        false
    }
}

/** Fades and slides [view] in. */
fun enter(view: View, duration: Long = ScanTheme.ENTER_MS) {
    // The view starts transparent and 12dp low, then animates to full opacity at its resting
    // place.
    view.alpha = 0f
    view.translationY = view.context.dp(12f)
    view.animate().alpha(1f).translationY(0f).setDuration(duration).setInterpolator(ScanTheme.EASE_OUT).start()
}

/** Fades and slides [view] out, then runs [done]. */
fun exit(view: View, duration: Long = ScanTheme.EXIT_MS, done: () -> Unit = {}) {
    // Animates the reverse of enter; [done] runs at the end of the animation.
    view.animate().alpha(0f).translationY(view.context.dp(12f)).setDuration(duration)
        .setInterpolator(ScanTheme.EASE_OUT).withEndAction(done).start()
}

/** Clips a view to a rounded rectangle of [radius] px. */
class RoundedOutline(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // The outline takes the view's current size each time it is asked, so it follows layout
        // changes.
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
