package expo.modules.shareintent

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale

/**
 * Size budgets, staging naming, and shared-path validation for shared files
 * (no filesystem/MediaStore access beyond creating the staging directory).
 */
internal object SharedFileStaging {
  /** Staging subdirectory under the staging root. */
  const val DIRECTORY = "bridebex-share"

  // Per-kind size ceilings for the pre-copy check.
  const val IMAGE_BYTES = 16L * 1024 * 1024
  const val PDF_BYTES = 64L * 1024 * 1024

  /** Ceiling for anything that is neither an image nor a PDF. */
  const val OTHER_BYTES = 100L * 1024 * 1024

  /** Video/audio extensions refused before copying. */
  val VIDEO_EXTENSIONS =
    setOf(
      "mp4",
      "mov",
      "m4v",
      "avi",
      "mkv",
      "webm",
      "3gp",
      "3g2",
      "wmv",
      "flv",
      "mpg",
      "mpeg",
    )

  /**
   * Image MIME types, matched against the lowercased MIME without parameters.
   */
  val IMAGE_MIME_TYPES =
    setOf(
      "image/png",
      "image/jpeg",
      "image/webp",
      "image/gif",
      "image/heic",
      "image/heif",
      "image/bmp",
      "image/avif",
      "image/tiff",
      "image/svg+xml",
    )

  val IMAGE_EXTENSIONS =
    setOf("png", "jpg", "jpeg", "webp", "gif", "heic", "heif", "bmp", "avif", "tif", "tiff", "svg")

  /**
   * Pre-copy refusal for an obviously-too-large or video share. Lowercase the MIME (ignore parameters),
   * take the final extension, and refuse when the MIME/ext is video/audio, or when [sizeBytes] exceeds
   * that type's ceiling. [sizeBytes] may be null/unknown; an unknown or negative size is not pre-copy-refused.
   */
  fun refusesBeforeCopy(
    fileName: String?,
    mimeType: String?,
    sizeBytes: Long?,
  ): Boolean {
    // Example: "Image/JPEG; q=1" becomes "image/jpeg"; a null MIME becomes "".
    val mime = mimeType?.substringBefore(';')?.trim()?.lowercase().orEmpty()
    val baseFileName = fileName?.substringAfterLast('/')?.substringAfterLast('\\').orEmpty()
    // Only the text after the last dot counts, so "clip.tar.MP4" gives "mp4" and a name without a
    // dot gives "".
    val ext = if (baseFileName.contains('.')) baseFileName.substringAfterLast('.').lowercase() else ""
    val isVideoOrAudio = mime.startsWith("video/") || mime == "audio/webm" || ext in VIDEO_EXTENSIONS
    // Video and audio are refused at any size, even when the size is unknown.
    if (isVideoOrAudio) return true
    if (sizeBytes != null && sizeBytes >= 0L) {
      // The PDF test comes first, so "a.pdf" sent as image/png gets the 64 MiB ceiling. Example: a
      // 20 MiB JPEG is refused, but a 20 MiB PDF is not.
      val ceiling = if (mime == "application/pdf" || ext == "pdf") PDF_BYTES
        else if (mime in IMAGE_MIME_TYPES || ext in IMAGE_EXTENSIONS) IMAGE_BYTES else OTHER_BYTES
      if (sizeBytes > ceiling) return true
    }
    return false
  }

  /**
   * Normalize a provider file name to a single safe path component: reject path separators,
   * `%`/`#`/`?` URL separators and control characters, keep the last [MAX_NAME_CHARS] characters,
   * and drop a leading lone low surrogate. Returns null when the name is rejected, empty, or `.`/`..`.
   */
  fun safeBaseName(raw: String?): String? {
    if (raw == null) return null
    val trimmed = raw.trim()
    if (trimmed.isEmpty() || trimmed == "." || trimmed == "..") return null
    // A name with a forbidden character is rejected outright rather than stripped.
    if (trimmed.any { it == '/' || it == '\\' || it == '%' || it == '#' || it == '?' || it.isISOControl() }) return null
    // Keeping the tail preserves the extension, but the cut can split a surrogate pair and leave a
    // low surrogate first.
    val capped = trimmed.takeLast(MAX_NAME_CHARS)
    val noLeadingSurrogate =
      if (capped.firstOrNull()?.isLowSurrogate() == true) capped.drop(1) else capped
    return if (noLeadingSurrogate.isEmpty()) null else noLeadingSurrogate
  }

  private const val MAX_NAME_CHARS = 40

  /** A short alphanumeric extension, or null. */
  private fun safeExtension(raw: String?): String? {
    if (raw == null || raw.isEmpty() || raw.length > 10) return null
    return if (raw.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }) raw else null
  }

  private val random = SecureRandom()

  /** A 128-bit lowercase-hex per-delivery token. */
  private fun newDelivery(): String {
    val bytes = ByteArray(16)
    random.nextBytes(bytes)
    // Each byte formats as two hex digits, so 16 bytes give 32 characters.
    return bytes.joinToString("") { "%02x".format(it) }
  }

  /** A 128-bit lowercase-hex SHA-256 prefix of [sourceKey]. */
  private fun uriKey(sourceKey: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(sourceKey.toByteArray(Charsets.UTF_8))
    // 32 hex characters are the first 16 of the 32 digest bytes.
    return digest.joinToString("") { "%02x".format(it) }.substring(0, 32)
  }

  /**
   * Build a staging [File] under [DIRECTORY] for [sourceKey] and [delivery], so a second delivery
   * yields a different path. The name suffix comes only from the safe [safeBaseName]/[safeExtension]
   * forms. Throws [SecurityException] when the directory cannot be created or the canonical path
   * escapes the directory.
   */
  fun stagingFile(
    stagingRoot: File,
    sourceKey: String,
    displayName: String?,
    fallbackExtension: String?,
    delivery: String = newDelivery(),
  ): File {
    val dir = File(stagingRoot, DIRECTORY)
    // The isDirectory check is repeated because mkdirs returns false when the directory appeared
    // in the meantime.
    if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
      throw SecurityException("Cannot create the shared-file directory")
    }
    val safeBase = safeBaseName(displayName)
    // The digest covers both the source key and the delivery, so each delivery gets its own name.
    val key = uriKey(sourceKey + "\u0002" + delivery)
    val name =
      when {
        safeBase != null -> "$key-$safeBase"
        // The raw fallbackExtension is used only after safeExtension has accepted it.
        safeExtension(fallbackExtension) != null -> "$key.$fallbackExtension"
        else -> key
      }
    val file = File(dir, name)
    // This rejects any name whose canonical form does not sit directly in the staging directory,
    // for example through a link.
    if (file.canonicalFile.parentFile != dir.canonicalFile) {
      throw SecurityException("Shared file name escapes the shared-file directory")
    }
    return file
  }

  /** True when [authority] equals [packageName] or is a dotted sub-authority of it (case-insensitive). */
  fun isOwnAuthority(
    authority: String,
    packageName: String,
  ): Boolean {
    val auth = authority.lowercase()
    val pkg = packageName.lowercase()
    // The trailing dot stops "com.app" from matching "com.apple".
    return auth == pkg || auth.startsWith("$pkg.")
  }

  private fun inside(
    file: File,
    root: File,
  ): Boolean {
    val canonicalRoot =
      try {
        root.canonicalFile
      } catch (_: IOException) {
        root.absoluteFile
      }
    // The separator suffix stops root "/data/app" from matching "/data/apple".
    return file == canonicalRoot || file.path.startsWith("${canonicalRoot.path}${File.separator}")
  }

  private val SYSTEM_ROOTS = listOf(File("/proc"), File("/sys"), File("/dev"))

  /**
   * Validate a media path claimed as shared. Rejects empty paths, control characters, non-absolute
   * paths, and canonical paths inside the system directories or [privateRoots]. A file directly in the
   * staging directory is accepted. Returns the canonical path, or null when invalid.
   */
  fun checkedSharedPath(
    path: String,
    privateRoots: List<File>,
    stagingRoot: File,
  ): String? {
    if (path.isEmpty() || path.any { it.isISOControl() }) return null
    val file = File(path)
    if (!file.isAbsolute) return null
    val canonical =
      try {
        file.canonicalFile
      } catch (_: IOException) {
        return null
      }
    // A file directly in the staging dir is matched by its canonical parent against the canonical staging dir.
    val canonicalStaging =
      try {
        File(stagingRoot, DIRECTORY).canonicalFile
      } catch (_: IOException) {
        return null
      }
    // This runs before the private-root test, so staged files pass even when the staging root lies
    // inside a private root.
    if (canonical.parentFile == canonicalStaging) return canonical.path
    val rejected = SYSTEM_ROOTS + privateRoots
    if (rejected.any { inside(canonical, it) }) return null
    return canonical.path
  }
}
