/*
 * Gives JavaScript two promise-based calls. One streams an image into a file inside a folder
 * directly under the app's articles/ directory. The other reads an HTML page into memory and
 * decodes it. Each call is queued on its own single-thread executor, so images download one at a
 * time and pages one at a time, though one of each can run together. Both go through
 * openFollowingRedirects, which sends every hop on a shared client that keeps only public
 * addresses and rechecks the connected one, under one overall deadline. Refusals carry a short
 * code that becomes the promise's rejection code.
 */
package dev.bridebex.evo

import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads images into one target file under articles/ and fetches HTML
 * pages, connecting only to addresses on the public internet.
 */
class SafeImageDownloadModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  /**
   * Images and pages use separate queues, so a slow image does not hold up a page load.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val pageExecutor = Executors.newSingleThreadExecutor()
  private val client by lazy {
    // Keep only the public addresses DNS returns, then inspect the exact socket
    // address OkHttp used for the connection. Redirects are followed only by
    // the outer loop, so each redirect receives the same admission check
    // before any connection is opened.
    OkHttpClient.Builder()
      .proxy(Proxy.NO_PROXY)
      .dns(PUBLIC_DNS)
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      .addNetworkInterceptor { chain ->
        val address = chain.connection()?.route()?.socketAddress?.address
          ?: throw DownloadRefused(
            "download_private_address",
            "Image address is not on the public internet",
          )
        // As a network interceptor this runs after the connection is open but before the request
        // is written, so it checks the address actually dialled rather than only what DNS
        // answered.
        if (!PublicNetworkAddress.isPublic(address)) {
          throw DownloadRefused(
            "download_private_address",
            "Image address is not on the public internet",
          )
        }
        chain.proceed(chain.request())
      }
      .build()
  }

  override fun getName(): String = "BridebexSafeImageDownload"

  @ReactMethod
  fun download(
    url: String,
    targetUri: String,
    referer: String?,
    userAgent: String?,
    maxBytes: Double,
    promise: Promise,
  ) {
    // Once invalidate has shut the executor down, execute throws RejectedExecutionException, which
    // the outer catch reports as download_closed.
    try {
      executor.execute {
        try {
          val target = targetFile(targetUri)
          // maxBytes arrives as a JavaScript number; toLong drops any fraction, and a value below
          // 1 fails the require in fetch and rejects as download_failed.
          val (status, bytes) = fetch(
            url = url,
            target = target,
            referer = referer,
            userAgent = userAgent,
            maxBytes = maxBytes.toLong(),
          )
          val result = Arguments.createMap().apply {
            putInt("status", status)
            putDouble("bytes", bytes.toDouble())
          }
          promise.resolve(result)
        } catch (refused: DownloadRefused) {
          // DownloadRefused is an IOException, so it has to be caught before the Throwable branch
          // to keep its own code.
          promise.reject(refused.code, refused.message, refused)
        } catch (error: Throwable) {
          promise.reject("download_failed", error.message, error)
        }
      }
    } catch (error: RejectedExecutionException) {
      promise.reject("download_closed", "Downloader closed", error)
    }
  }

  @ReactMethod
  fun fetchPage(
    url: String,
    userAgent: String?,
    maxBytes: Double,
    promise: Promise,
  ) {
    try {
      pageExecutor.execute {
        try {
          val (status, body, fetchedUrl) = page(url, userAgent, maxBytes.toLong())
          val result = Arguments.createMap().apply {
            putInt("status", status)
            putString("url", fetchedUrl)
            // A null body stands for a non-200 status or a missing body, so JavaScript reads the
            // status to tell why html is null; Unsupported gives only the charset label.
            when (body) {
              is PageCharset.Result.Decoded -> {
                putString("html", body.text)
                putString("charset", body.charset)
              }
              is PageCharset.Result.Unsupported -> {
                putNull("html")
                putString("unsupportedCharset", body.label)
              }
              null -> putNull("html")
            }
          }
          promise.resolve(result)
        } catch (refused: DownloadRefused) {
          promise.reject(refused.code, refused.message, refused)
        } catch (error: Throwable) {
          promise.reject("download_failed", error.message, error)
        }
      }
    } catch (error: RejectedExecutionException) {
      promise.reject("download_closed", "Downloader closed", error)
    }
  }

  private fun targetFile(targetUri: String): File {
    val target = Uri.parse(targetUri)
    val path = target.path
    if (target.scheme != "file" || path == null) {
      throw DownloadRefused("download_target", "Target is not a file")
    }
    val file = File(path).canonicalFile
    val archiveRoot = File(context.filesDir, "articles").canonicalFile
    // For example, files/articles/abc/cover.jpg passes when abc is an existing directory, while
    // files/articles/cover.jpg fails because its parent is articles itself.
    val capsule = file.parentFile
    // The target must sit in an existing directory directly under articles/.
    if (capsule?.parentFile != archiveRoot || capsule?.isDirectory != true) {
      throw DownloadRefused("download_target", "Target is outside the archive")
    }
    return file
  }

  /** Sends one GET, re-admitting and re-deadlining every redirect, and
   *  returns with the redirect chain exhausted — the caller owns and must
   *  close the final response. */
  private fun openFollowingRedirects(
    url: String,
    accept: String,
    referer: String?,
    userAgent: String?,
    deadlineNanos: Long,
  ): Response {
    // Only http and https URLs parse here, so any other scheme is refused before a request is
    // built.
    var currentUrl = url.toHttpUrlOrNull() ?: throw DownloadRefused(
      "download_url",
      "Not an http(s) address",
    )
    var redirects = 0
    while (true) {
      val remaining = deadlineNanos - System.nanoTime()
      // With under one millisecond left, toMillis rounds to 0 and the loop stops here rather than
      // passing a zero timeout, which OkHttp treats as no limit.
      val left = TimeUnit.NANOSECONDS.toMillis(remaining)
      if (left <= 0L) throw IOException("Download timed out")

      val request = Request.Builder()
        .url(currentUrl)
        .header("Accept", accept)
      // Empty strings from JavaScript count as absent and send no header.
      if (!referer.isNullOrEmpty()) request.header("Referer", referer)
      if (!userAgent.isNullOrEmpty()) request.header("User-Agent", userAgent)

      val call = client.newCall(request.build())
      // One deadline covers resolution, connection, redirect checks, and streaming.
      call.timeout().timeout(left, TimeUnit.MILLISECONDS)
      val response = call.execute()

      // A redirect with no Location, or with one that does not resolve to an http(s) URL, is
      // returned unchanged, and callers then treat its status as a non-200 result.
      if (!response.isRedirect) return response
      val location = response.header("Location") ?: return response
      // Location is resolved against the URL just requested, so relative redirects work, and the
      // next pass sends the new URL through the same DNS and address checks.
      currentUrl = response.request.url.resolve(location) ?: return response
      response.close()

      redirects += 1
      // The first five redirects are followed; a sixth is closed and refused.
      if (redirects > MAX_REDIRECTS) {
        throw DownloadRefused("download_redirects", "Too many redirects")
      }
    }
  }

  private fun fetch(
    url: String,
    target: File,
    referer: String?,
    userAgent: String?,
    maxBytes: Long,
  ): Pair<Int, Long> {
    // A zero or negative limit throws IllegalArgumentException here, which reaches JavaScript as
    // download_failed.
    require(maxBytes > 0) { "No room for another image" }
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TOTAL_TIMEOUT_MS)

    openFollowingRedirects(
      url = url,
      accept = "image/*,*/*;q=0.8",
      referer = referer,
      userAgent = userAgent,
      deadlineNanos = deadline,
    ).use { response ->
      if (response.code != 200) return response.code to 0L
      // Non-200 statuses, like a missing body, return 0 bytes and leave any existing target file
      // in place.
      val body = response.body ?: return response.code to 0L
      // contentLength is -1 when the server sends no length, which passes this early check; the
      // read loop still enforces the limit as bytes arrive.
      if (body.contentLength() > maxBytes) {
        throw DownloadRefused("download_too_large", "Image is too large")
      }

      // Bytes land in a hidden sibling file, so an aborted or oversized download never leaves a
      // partial image under the target name.
      val part = File(target.parentFile, ".${target.name}.part")
      var size = 0L
      try {
        body.byteStream().use { input ->
          part.outputStream().use { output ->
            val buffer = ByteArray(BUFFER_BYTES)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              size += read
              if (size > maxBytes) {
                throw DownloadRefused("download_too_large", "Image is too large")
              }
              // Checked once per buffer read, so a body still arriving past the deadline is
              // abandoned at the next chunk.
              if (System.nanoTime() > deadline) {
                throw IOException("Image download timed out")
              }
              output.write(buffer, 0, read)
            }
          }
        }
        // An empty body keeps any old image and reports 0 bytes; the finally block removes the
        // empty part file.
        if (size == 0L) return response.code to 0L
        // renameTo may fail when the destination exists, so the old image is removed first.
        if (target.exists() && !target.delete()) {
          throw IOException("Cannot replace the old image")
        }
        if (!part.renameTo(target)) {
          throw IOException("Cannot save the image")
        }
        return response.code to size
      } finally {
        // After a successful rename the part file is gone and this does nothing; on every other
        // exit it removes the leftover.
        part.delete()
      }
    }
  }

  /** Fetches one HTML page and returns its status, the decoded text (or the
   *  unsupported charset), and the URL it was finally served from. */
  private fun page(
    url: String,
    userAgent: String?,
    maxBytes: Long,
  ): Triple<Int, PageCharset.Result?, String> {
    require(maxBytes > 0) { "No room for the page" }
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(PAGE_TIMEOUT_MS)

    openFollowingRedirects(
      url = url,
      accept = "text/html,*/*",
      referer = null,
      userAgent = userAgent,
      deadlineNanos = deadline,
    ).use { response ->
      // The URL the page was actually served from, after redirects.
      val finalUrl = response.request.url.toString()
      if (response.code != 200) return Triple(response.code, null, finalUrl)
      val body = response.body ?: return Triple(response.code, null, finalUrl)
      if (body.contentLength() > maxBytes) {
        throw DownloadRefused("download_too_large", "Page is too large")
      }

      // The whole page is held in memory, bounded by maxBytes, because decoding takes all the
      // bytes together with the Content-Type header.
      val collected = ByteArrayOutputStream()
      var size = 0L
      body.byteStream().use { input ->
        val buffer = ByteArray(BUFFER_BYTES)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          size += read
          if (size > maxBytes) {
            throw DownloadRefused("download_too_large", "Page is too large")
          }
          if (System.nanoTime() > deadline) {
            throw IOException("Page download timed out")
          }
          collected.write(buffer, 0, read)
        }
      }

      val bytes = collected.toByteArray()
      return Triple(
        response.code,
        PageCharset.decode(bytes, response.header("Content-Type")),
        finalUrl,
      )
    }
  }

  override fun invalidate() {
    // shutdownNow interrupts a running task, and any later download or fetchPage call is rejected
    // as download_closed.
    executor.shutdownNow()
    pageExecutor.shutdownNow()
    super.invalidate()
  }

  /**
   * code becomes the JavaScript rejection code; as an IOException it can be thrown from the DNS
   * lookup and the interceptor and still surface from call.execute.
   */
  private class DownloadRefused(
    val code: String,
    message: String,
  ) : IOException(message)

  companion object {
    /**
     * MAX_REDIRECTS caps hops per request; TOTAL_TIMEOUT_MS and PAGE_TIMEOUT_MS bound a whole
     * image or page fetch, while the connect and read timeouts bound single steps inside it.
     */
    private const val MAX_REDIRECTS = 5
    private const val BUFFER_BYTES = 65_536
    private const val CONNECT_TIMEOUT_MS = 8_000L
    private const val READ_TIMEOUT_MS = 10_000L
    private const val TOTAL_TIMEOUT_MS = 20_000L
    private const val PAGE_TIMEOUT_MS = 20_000L

    // Keeps only the public addresses a hostname resolves to, and refuses a
    // hostname that has none.
    private val PUBLIC_DNS = object : Dns {
      override fun lookup(hostname: String): List<InetAddress> {
        val answered = Dns.SYSTEM.lookup(hostname)
        // For example, a name resolving to one private and one public address keeps only the
        // public one, so OkHttp never tries the private route.
        val public = answered.filter { PublicNetworkAddress.isPublic(it) }
        if (public.isEmpty()) {
          throw DownloadRefused(
            "download_private_address",
            "$hostname has no public address",
          )
        }
        return public
      }
    }
  }
}
