/*
 * Exposes PDF preview to React Native JavaScript. openPDF checks a file in app-private storage and
 * opens a PdfRenderer session under a random id. renderPDFPage and pdfPageText read pages from
 * that session, and closePDF releases it. Every call body runs through work on one background
 * thread, so the sessions map is touched only from that thread and calls are handled in arrival
 * order. Each session owns a directory of rendered PNGs, which is deleted on close or invalidate.
 */
package dev.bridebex.evo

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.roundToInt

/**
 * 只渲染已经下载到应用缓存/私有存储的 PDF 文件。
 */
class DocumentPreviewModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Pairs a renderer with the directory of its page images; closePDF and invalidate release both
     * together.
     */
    private data class Session(val renderer: PdfRenderer, val directory: File)
    /**
     * Carries its own promise error code, which work passes to reject in place of the generic
     * codes.
     */
    private class PreviewFailure(val code: String, message: String, cause: Throwable? = null) : Exception(message, cause)
    /**
     * The only thread that reads or writes sessions and the renderers, so neither is locked.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Keyed by the UUID returned from openPDF; openPDF refuses to add more than two.
     */
    private val sessions = mutableMapOf<String, Session>()

    override fun getName() = "BridebexDocumentPreview"

    /**
     * Queues action on the executor and turns its exceptions into rejections. PreviewFailure keeps
     * its own code, IllegalArgumentException (including failed require checks) becomes
     * document_preview_rejected, and anything else becomes document_preview_failed. The action
     * must resolve the promise itself.
     */
    private fun work(promise: Promise, action: () -> Unit) {
        try {
            executor.execute {
                try {
                    action()
                } catch (e: PreviewFailure) {
                    promise.reject(e.code, e.message, e)
                } catch (e: IllegalArgumentException) {
                    promise.reject("document_preview_rejected", e.message, e)
                } catch (e: Exception) {
                    promise.reject("document_preview_failed", e.message, e)
                }
            }
        } catch (e: RejectedExecutionException) {
            promise.reject("document_preview_closed", "预览已关闭。", e)
        }
    }

    @ReactMethod
    fun openPDF(rawUri: String, promise: Promise) {
        work(promise) {
            val uri = Uri.parse(rawUri)
            if (uri.scheme != "file") throw IllegalArgumentException("只能预览已下载的文件。")
            // Canonicalising resolves ".." and symlinks before the root check below.
            val file = File(uri.path ?: throw IllegalArgumentException("只能预览已下载的文件。")).canonicalFile
            val roots = listOf(context.cacheDir, context.filesDir)
            // Appending the separator stops the root itself, or a sibling whose name only shares
            // the prefix, from matching.
            if (roots.none { file.path.startsWith(it.canonicalPath + File.separator) } || !file.isFile) {
                throw IllegalArgumentException("原件不在应用缓存中。")
            }
            if (file.length() > 64L * 1024 * 1024) throw IllegalArgumentException("PDF 超过 64 MB，请打开原件查看。")
            if (sessions.size >= 2) throw IllegalArgumentException("请关闭上一份预览后重试。")

            val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            // If the renderer cannot be built, the descriptor is closed here. A SecurityException
            // is reported as password protection and an IOException as damage; other exceptions
            // pass through unchanged.
            val renderer = try {
                PdfRenderer(descriptor)
            } catch (e: Exception) { descriptor.close(); throw when (e) {
                is SecurityException -> PreviewFailure("document_preview_password", "PDF 有密码保护。", e)
                is IOException -> PreviewFailure("document_preview_damaged", "PDF 已损坏。", e)
                else -> e
            } }
            // Any failure from here on closes the renderer, so no half-made session is left
            // behind.
            try {
                if (renderer.pageCount !in 1..500) throw IllegalArgumentException("PDF 页数超过预览范围，请打开原件查看。")
                val id = UUID.randomUUID().toString()
                // Each session gets a fresh directory named by its id; a false from mkdirs rejects
                // the open.
                val directory = File(context.cacheDir, "bridebex-pdf-pages/$id")
                if (!directory.mkdirs()) throw IllegalArgumentException("无法建立预览缓存。")
                sessions[id] = Session(renderer, directory)
                promise.resolve(Arguments.createMap().apply {
                    putString("id", id)
                    putInt("pageCount", renderer.pageCount)
                })
            } catch (e: Exception) {
                renderer.close(); throw e
            }
        }
    }

    @ReactMethod
    fun renderPDFPage(id: String, index: Int, requestedWidth: Int, promise: Promise) {
        work(promise) {
            val session = sessions[id] ?: throw IllegalArgumentException("预览已关闭。")
            if (index !in 0 until session.renderer.pageCount) throw IllegalArgumentException("页码无效。")
            session.renderer.openPage(index).use { page ->
                if (page.width <= 0 || page.height <= 0) throw IllegalArgumentException("无法读取这一页。")
                // Width is clamped to 256..1400, and the scale drops further if needed to keep
                // height at most 2400. Example: a 612×792 page with requestedWidth 2000 gets
                // target 1400 and scale min(2.288, 3.03) = 2.288, giving 1400×1812.
                val target = requestedWidth.coerceIn(256, 1400)
                val scale = minOf(target.toDouble() / page.width, 2_400.0 / page.height)
                val width = (page.width * scale).roundToInt().coerceAtLeast(1)
                val height = (page.height * scale).roundToInt().coerceAtLeast(1)
                // The name holds the index and pixel width, so a repeat request at the same size
                // reuses the existing PNG.
                val output = File(session.directory, "page-$index-$width.png")
                if (!output.exists()) Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).let { bitmap ->
                    try {
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        output.outputStream().use { require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                    } catch (e: Exception) {
                        // A partial image must not stay under the name that later requests reuse.
                        output.delete(); throw e
                    } finally { bitmap.recycle() }
                }
                // Touched even when reused, so the pruning below counts it as newest.
                output.setLastModified(System.currentTimeMillis())
                // Keeps this image plus the 39 most recently touched others, so a session
                // directory holds at most 40 PNGs.
                session.directory.listFiles()?.filter { it != output }?.sortedByDescending { it.lastModified() }?.drop(39)?.forEach { it.delete() }
                promise.resolve(Arguments.createMap().apply { putString("uri", Uri.fromFile(output).toString()); putInt("width", width); putInt("height", height) })
            }
        }
    }

    @ReactMethod
    fun pdfPageText(id: String, index: Int, promise: Promise) {
        work(promise) {
            val session = sessions[id] ?: throw IllegalArgumentException("预览已关闭。")
            if (index !in 0 until session.renderer.pageCount) throw IllegalArgumentException("页码无效。")
            // textContents exists only from API 35, so older devices get this distinct code.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) throw PreviewFailure("document_preview_no_text", "这台设备读不出 PDF 页上的文字。")
            promise.resolve(pageText(session.renderer, index))
        }
    }

    /**
     * Joins all text blocks with newlines into one string. For each run it records six numbers in
     * a flat array: start and end offsets in that string, then the box's left, top, width and
     * height as fractions of the page size.
     */
    private fun pageText(renderer: PdfRenderer, index: Int): WritableMap = renderer.openPage(index).use { page ->
        val width = page.width.toFloat()
        val height = page.height.toFloat()
        val text = StringBuilder()
        val runs: WritableArray = Arguments.createArray()
        page.textContents.forEach { content ->
            if (text.isNotEmpty()) text.append('\n')
            val value = content.text ?: ""
            val start = text.length
            text.append(value)
            val bounds = content.bounds
            // 只有当框数恰好对应行数时，才按行使用各自的框；
            // 否则按各框宽度的比例分配字符。
            val lines = value.split('\n')
            // Example: "ab\ncd" with two boxes gives runs [start, start+2) and [start+3, start+5),
            // which skips the newline.
            if (lines.size == bounds.size) {
                var lineStart = start
                lines.forEachIndexed { line, lineText ->
                    addRun(width, height, runs, lineStart, lineStart + lineText.length, bounds[line])
                    lineStart += lineText.length + 1
                }
            } else if (bounds.isNotEmpty()) {
                // Example: six characters over boxes 10 and 20 wide give the first box 6×10/30 = 2
                // characters. The last box always takes the remainder. A total width of zero adds
                // no runs.
                val totalWidth = bounds.sumOf { it.width().toDouble() }
                if (totalWidth > 0) {
                    var boundStart = start
                    bounds.forEachIndexed { bound, rect ->
                        val boundEnd = if (bound == bounds.lastIndex) start + value.length else boundStart + (value.length * rect.width() / totalWidth).roundToInt().coerceIn(0, start + value.length - boundStart)
                        addRun(width, height, runs, boundStart, boundEnd, rect)
                        boundStart = boundEnd
                    }
                }
            }
        }
        Arguments.createMap().apply { putString("text", text.toString()); putArray("runs", runs) }
    }

    private fun addRun(width: Float, height: Float, runs: WritableArray, start: Int, end: Int, rect: RectF) {
        // Empty ranges and degenerate boxes are dropped, so the length of runs stays a multiple of
        // six.
        if (end <= start || width <= 0 || height <= 0 || rect.width() <= 0 || rect.height() <= 0) return
        runs.pushInt(start); runs.pushInt(end)
        runs.pushDouble((rect.left / width).toDouble().coerceIn(0.0, 1.0))
        runs.pushDouble((rect.top / height).toDouble().coerceIn(0.0, 1.0))
        runs.pushDouble((rect.width() / width).toDouble().coerceIn(0.0, 1.0))
        runs.pushDouble((rect.height() / height).toDouble().coerceIn(0.0, 1.0))
    }

    @ReactMethod
    fun closePDF(id: String, promise: Promise) {
        work(promise) {
            // An unknown or already closed id still resolves.
            val session = sessions.remove(id)
            // The directory is deleted even if closing the renderer throws.
            try { session?.renderer?.close() } finally { session?.directory?.deleteRecursively() }
            promise.resolve(null)
        }
    }

    override fun invalidate() {
        // Cleanup is queued before shutdown, so it runs after work already queued. After shutdown,
        // new calls are rejected and work reports them as document_preview_closed.
        executor.execute {
            sessions.values.forEach { s -> try { s.renderer.close() } catch (_: Exception) {}; s.directory.deleteRecursively() }
            sessions.clear()
        }
        executor.shutdown()
        super.invalidate()
    }
}
