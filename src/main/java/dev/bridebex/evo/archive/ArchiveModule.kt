/*
 * Imports archives and user-picked folders into a local destination directory for a React Native
 * app, doing the heavy work on one background thread. Each import registers a Job under a
 * caller-chosen token in a shared map. The worker writes the job's counters, progress reads them,
 * and cancel sets a flag that the extraction or copy loop polls. Folder import spans two calls:
 * pickFolder stores one PendingFolder and opens the system tree picker, then onActivityResult
 * takes it back and queues the copy. Both paths turn a BundleManifest into a bridge map and remove
 * the job when done.
 */
package dev.bridebex.evo.archive

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Archive and folder import, run on a single background worker.
 *
 * Payload:
 *   - extract/pickFolder resolve a manifest: `files` = `{path, name,
 *     folders[], size}` where path is a file uri of one extracted file;
 *     `skipped` = `{name, reason}` with symbolic reasons.
 *   - Every resolve is a manifest or null. A rejection carries a symbolic
 *     code.
 *   - Progress is pulled through `progress`.
 */
class ArchiveModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  ActivityEventListener {

  override fun getName() = "BridebexArchive"

  private class Job {
    @Volatile var cancelled = false
    @Volatile var files = 0
    @Volatile var bytes = 0L
    @Volatile var fraction: Double? = null
  }

  /**
   * Non-null from launching the picker until its result arrives, and only one request can be held
   * here at a time.
   */
  private var pending: PendingFolder? = null
  private val jobs = ConcurrentHashMap<String, Job>()
  /**
   * A single thread runs imports one at a time in submission order, so a second extract waits
   * behind the first while its job already reports zero progress.
   */
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()

  init {
    context.addActivityEventListener(this)
  }

  /**
   * Flags every registered job as cancelled and settles an open picker request with null. After
   * shutdown, tasks already queued still run, but they find their jobs cancelled.
   */
  override fun invalidate() {
    context.removeActivityEventListener(this)
    jobs.values.forEach { it.cancelled = true }
    pending?.promise?.resolve(null)
    pending = null
    worker.shutdown()
    super.invalidate()
  }

  // MARK: - Formats

  @ReactMethod
  fun formats(promise: Promise) {
    val names = Arguments.createArray().apply {
      listOf(
        "zip", "tar", "gz", "tgz", "bz2", "xz",
        "7z", "rar", "rar5",
      ).forEach { pushString(it) }
    }
    promise.resolve(names)
  }

  // MARK: - Extraction

  @ReactMethod
  fun extract(token: String, archive: String, destination: String, options: ReadableMap, promise: Promise) {
    val sourceFile = localFile(archive)
    val destinationDir = localFile(destination)
    if (sourceFile == null || destinationDir == null) {
      promise.reject("archive_unreadable", "Bad path.")
      return
    }

    val job = Job()
    // The job is registered before queuing so progress and cancel work while it waits. A reused
    // token overwrites the entry, and whichever task finishes first removes it for both.
    jobs[token] = job
    val limits = limits(options)

    worker.execute {
      try {
        // The progress fraction is bytes over the larger of bytes and archive length. For example,
        // 300 bytes of a 1000-byte archive gives 0.3, and 1500 bytes gives 1500/1500 = 1.0. An
        // empty archive gives null.
        val extractor = BundleExtractor(
          limits = limits,
          isCancelled = { job.cancelled },
          memoryIsLow = ::memoryIsLow,
          onProgress = { files, bytes, _ ->
            job.files = files
            job.bytes = bytes
            // Fraction of the archive's size on disk, capped at 1.
            job.fraction =
              if (sourceFile.length() == 0L) null
              else (bytes.toDouble() / maxOf(bytes, sourceFile.length())).coerceAtMost(1.0)
          },
          rar5 = LibArchiveRar5,
        )

        // An absent or null name option falls back to the archive's file name.
        val name = if (options.hasKey("name")) options.getString("name") else null
        val manifest = extractor.extract(sourceFile, name ?: sourceFile.name, destinationDir)
        promise.resolve(manifest.payload())
      } catch (failure: BundleFailure) {
        promise.reject(failure.code, "Archive import failed.")
      } catch (error: Throwable) {
        // Any failure that is not a BundleFailure is reported under the generic archive_unreadable
        // code.
        promise.reject("archive_unreadable", "Archive import failed.")
      } finally {
        // Once the job is removed, progress for this token reports zeros and a null fraction.
        jobs.remove(token)
      }
    }
  }

  // MARK: - Folder (SAF tree)

  @ReactMethod
  fun pickFolder(token: String, destination: String, options: ReadableMap, promise: Promise) {
    val destinationDir = localFile(destination)
    val activity = reactApplicationContext.currentActivity
    if (destinationDir == null || activity == null) {
      promise.reject("archive_unreadable", "No activity.")
      return
    }
    if (pending != null) {
      // Only one folder picker may be open at a time.
      promise.reject("archive_busy", "A folder picker is already open.")
      return
    }
    // Stored before launching so that onActivityResult can find the destination, limits and
    // promise.
    pending = PendingFolder(token, destinationDir, limits(options), promise)
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
      // The request code lets onActivityResult ignore results that belong to other modules.
      activity.startActivityForResult(intent, REQUEST_FOLDER)
    } catch (e: ActivityNotFoundException) {
      // No folder picker on the device: cleared so later pickers are not refused as busy.
      pending = null
      promise.reject("archive_unreadable", "No folder picker.")
    }
  }

  /**
   * A result that arrives with no pending request, for example after invalidate, is dropped.
   * Clearing pending before the copy lets a new picker open while this copy runs.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_FOLDER) return
    val request = pending ?: return
    pending = null

    // A cancelled picker resolves null instead of rejecting, matching the manifest-or-null
    // contract.
    val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
    if (uri == null) {
      request.promise.resolve(null)
      return
    }

    val job = Job()
    // The job exists only after the user picks a folder, so progress before that reports zeros.
    jobs[request.token] = job

    // The tree walk and copy run on the worker, off the main thread.
    worker.execute {
      try {
        val copy = FolderCopy(context, request.limits, job)
        request.promise.resolve(copy.copy(uri, request.destination).payload())
      } catch (failure: BundleFailure) {
        request.promise.reject(failure.code, "Folder import failed.")
      } catch (error: Throwable) {
        request.promise.reject("archive_unreadable", "Folder import failed.")
      } finally {
        jobs.remove(request.token)
      }
    }
  }

  override fun onNewIntent(intent: Intent) {}

  // MARK: - Progress & cancel

  @ReactMethod
  fun progress(token: String, promise: Promise) {
    // An unknown or finished token yields zero counts and a null fraction.
    val job = jobs[token]
    promise.resolve(Arguments.createMap().apply {
      putInt("files", job?.files ?: 0)
      putDouble("bytes", (job?.bytes ?: 0L).toDouble())
      // FolderCopy never sets fraction, so folder imports always report null here.
      job?.fraction?.let { putDouble("fraction", it) } ?: putNull("fraction")
    })
  }

  @ReactMethod
  fun cancel(token: String) {
    // Cancellation is cooperative and takes effect at the worker's next check. An unknown token
    // does nothing.
    jobs[token]?.cancelled = true
  }

  // MARK: - Plumbing

  private class PendingFolder(
    val token: String,
    val destination: File,
    val limits: BundleLimits,
    val promise: Promise,
  )

  /**
   * Answers false when the activity service is unavailable.
   */
  private fun memoryIsLow(): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
    val info = ActivityManager.MemoryInfo()
    manager.getMemoryInfo(info)
    return info.lowMemory
  }

  private fun localFile(raw: String): File? = when {
    raw.startsWith("file://") -> Uri.parse(raw).path?.let(::File)
    raw.startsWith("/") -> File(raw)
    else -> null
  }

  /**
   * maxTotalBytes arrives as a JS number and is truncated to Long. The dictionary cap is never
   * taken from options. For example, a 256 MiB heap gives 131072 KB, and the smaller of that and
   * the base value wins.
   */
  private fun limits(options: ReadableMap): BundleLimits {
    val base = BundleLimits()
    // Cap the dictionary size at half the heap.
    val headroomKb = ((Runtime.getRuntime().maxMemory() / 2) / 1024).toInt()
    return base.copy(
      maxTotalBytes = if (options.hasKey("maxTotalBytes")) options.getDouble("maxTotalBytes").toLong() else base.maxTotalBytes,
      maxFiles = if (options.hasKey("maxFiles")) options.getInt("maxFiles") else base.maxFiles,
      maxDictionaryKb = minOf(base.maxDictionaryKb, headroomKb),
    )
  }

  private fun BundleManifest.payload(): WritableMap {
    val files = Arguments.createArray()
    this.files.forEach { file ->
      files.pushMap(Arguments.createMap().apply {
        putString("path", Uri.fromFile(file.file).toString())
        putString("name", file.name)
        val folders = Arguments.createArray()
        file.folders.forEach { folders.pushString(it) }
        putArray("folders", folders)
        putDouble("size", file.size.toDouble())
      })
    }
    val skipped = Arguments.createArray()
    this.skipped.forEach { skip ->
      skipped.pushMap(Arguments.createMap().apply {
        putString("name", skip.name)
        putString("reason", skip.reason)
      })
    }
    return Arguments.createMap().apply {
      putString("rootName", rootName)
      putArray("files", files)
      putArray("skipped", skipped)
    }
  }

  /**
   * Copies a SAF document tree into the destination, each file in its own
   * numbered folder.
   */
  private class FolderCopy(
    private val context: Context,
    private val limits: BundleLimits,
    private val job: Job,
  ) {
    /**
     * Running sum of provider-reported sizes for files that passed the limit checks, counted
     * before their copy is attempted.
     */
    private var total = 0L
    private val files = mutableListOf<BundleFile>()
    private val skipped = mutableListOf<BundleSkip>()

    fun copy(tree: Uri, destination: File): BundleManifest {
      // A provider that returns no display name leaves rootName as the empty string.
      val rootId = DocumentsContract.getTreeDocumentId(tree)
      val rootUri = DocumentsContract.buildDocumentUriUsingTree(tree, rootId)
      val rootName = context.contentResolver.query(
        rootUri,
        arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
        null, null, null,
      )?.use { if (it.moveToFirst()) it.getString(0) else null } ?: ""

      destination.mkdirs()
      walk(tree, rootId, folders = emptyList(), destination = destination)
      return BundleManifest(rootName, files.toList(), skipped.toList())
    }

    private fun walk(tree: Uri, documentId: String, folders: List<String>, destination: File) {
      // Cancellation is checked once per directory and again before each child.
      if (job.cancelled) throw BundleFailure("archive_cancelled")

      val columns = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE,
      )
      val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId)
      val children = mutableListOf<List<Any?>>()
      context.contentResolver.query(childrenUri, columns, null, null, null)?.use { cursor ->
        // Read all rows first so the cursor is closed before recursing.
        while (cursor.moveToNext()) {
          children.add(
            listOf(
              cursor.getString(0),
              cursor.getString(1),
              cursor.getString(2),
              cursor.getLong(3),
            )
          )
        }
      }

      for (row in children) {
        if (job.cancelled) throw BundleFailure("archive_cancelled")
        val childId = row[0] as String
        // Rows with no display name are skipped without a skip entry.
        val name = row[1] as? String ?: continue
        val mime = row[2] as? String
        val size = row[3] as Long
        // With folders [a, b] and name c.txt, path is a/b/c.txt. The file itself records only its
        // parent folders.
        val childFolders = folders + name
        val path = childFolders.joinToString("/")

        // The name must resolve to exactly one safe component; null or multiple components mark it
        // unsafePath.
        if (BundleEntryPolicy.safeComponents(name)?.size != 1) {
          skipped.add(BundleSkip(path, "unsafePath"))
          continue
        }
        if (BundleEntryPolicy.isNoise(childFolders)) continue

        if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
          // For example, with maxPathDepth 3, a directory at a/b/c is skipped, so stored files sit
          // at most two folders deep.
          if (childFolders.size >= limits.maxPathDepth) {
            skipped.add(BundleSkip(path, "tooDeep"))
            continue
          }
          walk(tree, childId, childFolders, destination)
        } else {
          // An oversized single file is skipped, whereas exceeding the file-count or total-size
          // limit fails the whole import.
          if (size > limits.maxFileBytes) {
            skipped.add(BundleSkip(path, "tooLarge"))
            continue
          }
          if (files.size >= limits.maxFiles) throw BundleFailure("archive_too_many_files")
          total += size
          if (total > limits.maxTotalBytes) throw BundleFailure("archive_too_large")

          // The slot is named after the count of successful copies. After a failed copy, the next
          // file reuses that number, and equal names from different folders never collide.
          val slot = File(destination, files.size.toString()).apply { mkdirs() }
          val target = File(slot, name)
          try {
            val documentUri = DocumentsContract.buildDocumentUriUsingTree(tree, childId)
            val input = context.contentResolver.openInputStream(documentUri)
              ?: throw IOException("no stream")
            input.use { stream -> target.outputStream().use { out -> stream.copyTo(out) } }
            // The recorded size is the bytes actually written, which can differ from the
            // provider's reported size.
            files.add(BundleFile(target, name, folders, target.length()))
            job.files = files.size
            job.bytes = total
          } catch (failure: IOException) {
            target.delete()
            // A full device fails the whole import instead of marking
            // each file damaged.
            if (failure.message?.contains("No space left", ignoreCase = true) == true) {
              throw BundleFailure("archive_no_space")
            }
            skipped.add(BundleSkip(path, "damaged"))
          }
        }
      }
    }
  }

  private companion object {
    /**
     * Request code used to match the picker's result in onActivityResult.
     */
    const val REQUEST_FOLDER = 4823
  }
}
