/*
 * Exposes update checks to React Native under the name BridebexApkUpdate. JavaScript can read the
 * installed version and whether package installs may be requested. verifyApk then vets a
 * downloaded APK on a single background thread: location, SHA-256, package name, version code and
 * signer. On success it returns a FileProvider content URI. Failures reject the promise with a
 * code taken from the Rejection that was thrown.
 */
package dev.bridebex.evo

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class ApkUpdateModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName() = "BridebexApkUpdate"

  /**
   * Runs verifications one at a time off the bridge thread. invalidate shuts it down.
   */
  private val executor = Executors.newSingleThreadExecutor()

  @ReactMethod
  fun installedVersion(promise: Promise) {
    try {
      val info = packageInfo(0)
      val map = Arguments.createMap()
      // The bridge map has no long type, so the version code travels as a double.
      map.putDouble("versionCode", versionCodeOf(info).toDouble())
      map.putString("versionName", info.versionName ?: "")
      map.putString("packageName", context.packageName)
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("apk_update_version", "version unavailable", e)
    }
  }

  @ReactMethod
  fun canRequestPackageInstalls(promise: Promise) {
    // Below Android O there is no per-app install permission to query, so the answer is always
    // true.
    val allowed =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.packageManager.canRequestPackageInstalls()
      } else {
        true
      }
    promise.resolve(allowed)
  }

  @ReactMethod
  fun verifyApk(rawUri: String, expectedSha256: String, expectedVersionCode: Double, promise: Promise) {
    // The double from JavaScript is truncated toward zero, so 42.9 becomes 42.
    val expectedCode = expectedVersionCode.toLong()
    try {
      executor.execute {
        try {
          val map = Arguments.createMap()
          map.putString("contentUri", verified(rawUri, expectedSha256, expectedCode).toString())
          promise.resolve(map)
        } catch (rejection: Rejection) {
          promise.reject(rejection.code, rejection.message, rejection)
        } catch (e: Exception) {
          promise.reject("apk_unreadable", "package unreadable", e)
        }
      }
    } catch (e: RejectedExecutionException) {
      // the executor is shut down once the module is invalidated
      promise.reject("apk_update_closed", "module closed", e)
    }
  }

  // Runs on the module executor: hashes the file, then checks package name, version and signer
  private fun verified(rawUri: String, expectedSha256: String, expectedVersionCode: Long): Uri {
    // The location check runs first and hashing runs before the archive is parsed, so a file with
    // the wrong digest is never handed to the package parser.
    val file = checkedFile(rawUri)
    val actualSha256 = file.inputStream().buffered().use { sha256Hex(it) }
    if (!sha256Matches(actualSha256, expectedSha256)) {
      throw Rejection("apk_sha256_mismatch", "digest mismatch")
    }

    // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
    val archive = archiveInfo(file) ?: throw Rejection("apk_unreadable", "not a package")
    if (archive.packageName != context.packageName) {
      throw Rejection("apk_package_mismatch", "package mismatch")
    }
    if (versionCodeOf(archive) != expectedVersionCode) {
      throw Rejection("apk_version_mismatch", "version mismatch")
    }
    // The installed app's signers are fetched with the same SIGNER_FLAGS as the archive, so both
    // sides expose the same signer fields.
    if (!sameSigner(packageInfo(SIGNER_FLAGS), archive)) {
      throw Rejection("apk_signature_mismatch", "signer mismatch")
    }

    // The authority is the app's package name plus ".FileSystemFileProvider".
    return FileProvider.getUriForFile(
      context,
      "${context.packageName}.FileSystemFileProvider",
      file
    )
  }

  // Only .apk files directly inside the app's update directory
  private fun checkedFile(rawUri: String): File {
    val uri = Uri.parse(rawUri)
    if (uri.scheme != "file") throw Rejection("apk_location", "not a file uri")
    val path = uri.path ?: throw Rejection("apk_location", "no path")
    // canonicalFile resolves ".." segments and symbolic links before the parent comparison. Files
    // in nested subdirectories fail because the parent must equal the update directory exactly.
    // isFile rejects missing paths and directories.
    val file = File(path).canonicalFile
    val updateDir = File(context.filesDir, "bridebex-updates").canonicalFile
    if (file.parentFile != updateDir || !file.name.endsWith(".apk") || !file.isFile) {
      throw Rejection("apk_location", "outside the update directory")
    }
    return file
  }

  private class Rejection(val code: String, message: String) : Exception(message)

  /**
   * API 33 and later take the PackageInfoFlags overload. Older releases use the deprecated int
   * form.
   */
  private fun packageInfo(flags: Int): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.PackageInfoFlags.of(flags.toLong())
      )
    } else {
      @Suppress("DEPRECATION") context.packageManager.getPackageInfo(context.packageName, flags)
    }

  private fun archiveInfo(file: File): PackageInfo? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.packageManager.getPackageArchiveInfo(
        file.path,
        PackageManager.PackageInfoFlags.of(SIGNER_FLAGS.toLong())
      )
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageArchiveInfo(file.path, SIGNER_FLAGS)
    }

  /**
   * From API 28, longVersionCode includes the major version in the upper 32 bits. Before that only
   * the int versionCode exists.
   */
  private fun versionCodeOf(info: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.longVersionCode
    } else {
      @Suppress("DEPRECATION") info.versionCode.toLong()
    }

  /**
   * On API 28 and later, when both sides have signingInfo, the current signers are compared and a
   * single-signer archive may match through its rotation history. An archive with multiple signers
   * gets an empty history, which limits it to an exact set match. Otherwise the legacy signatures
   * are compared with no history at all.
   */
  private fun sameSigner(installed: PackageInfo, archive: PackageInfo): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val installedSigning = installed.signingInfo
      val archiveSigning = archive.signingInfo
      if (installedSigning != null && archiveSigning != null) {
        val candidateHistory =
          if (archiveSigning.hasMultipleSigners()) {
            emptyList()
          } else {
            (archiveSigning.signingCertificateHistory ?: emptyArray()).map { it.toByteArray() }
          }
        return signersMatch(
          (installedSigning.apkContentsSigners ?: emptyArray()).map { it.toByteArray() },
          (archiveSigning.apkContentsSigners ?: emptyArray()).map { it.toByteArray() },
          candidateHistory,
        )
      }
    }
    @Suppress("DEPRECATION")
    return signersMatch(
      (installed.signatures ?: emptyArray()).map { it.toByteArray() },
      (archive.signatures ?: emptyArray()).map { it.toByteArray() },
      emptyList(),
    )
  }

  /**
   * shutdown still runs tasks that are already queued. verifyApk calls made after this point hit
   * RejectedExecutionException.
   */
  override fun invalidate() {
    executor.shutdown()
    super.invalidate()
  }

  private companion object {
    /**
     * GET_SIGNATURES is always requested, and GET_SIGNING_CERTIFICATES is added on API 28 and
     * later. That way both sameSigner paths have data to read.
     */
    val SIGNER_FLAGS: Int =
      PackageManager.GET_SIGNATURES or
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          PackageManager.GET_SIGNING_CERTIFICATES
        } else {
          0
        }
  }
}
