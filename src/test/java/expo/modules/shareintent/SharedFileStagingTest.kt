/*
 * Checks SharedFileStaging's rules for files shared into the app. refusesBeforeCopy decides from
 * name, MIME type and declared size alone. safeBaseName and stagingFile build a unique file inside
 * a bridebex-share folder of the given root. checkedSharedPath and isOwnAuthority turn away paths
 * and authorities that point into the app's own storage.
 */
package expo.modules.shareintent

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SharedFileStagingTest {
  private val context = RuntimeEnvironment.getApplication() as Context

  /** The README's example, as written there. */
  @Test
  fun readmeExample() {
    val stagingRoot = context.cacheDir
    // An MP4 whose size is unknown (null) is refused, while a 20 MiB PDF (20 shl 20 bytes) passes.
    assertTrue(SharedFileStaging.refusesBeforeCopy("clip.MP4", "video/mp4", null))
    assertFalse(SharedFileStaging.refusesBeforeCopy("scan.pdf", "application/pdf", 20L shl 20))
    val staged = SharedFileStaging.stagingFile(stagingRoot, "content://docs/42", "report.pdf", "pdf")
    assertEquals(File(stagingRoot, "bridebex-share").canonicalFile, staged.canonicalFile.parentFile)
    // The staged name is 32 lowercase hex characters, a dash, then the safe base name with its
    // extension.
    assertTrue(staged.name.matches(Regex("[0-9a-f]{32}-report\\.pdf")))
    assertEquals(staged.canonicalPath, SharedFileStaging.checkedSharedPath(staged.path, listOf(context.filesDir), stagingRoot))
    // A system path is refused even when no private roots are listed.
    assertNull(SharedFileStaging.checkedSharedPath("/proc/self/environ", emptyList(), stagingRoot))
  }

  @Test
  fun sizeCeilingsFollowTheKind() {
    val mib = 1L shl 20
    // Type parameters and letter case do not stop "Image/JPEG; q=1" from counting as an image. The
    // same 20 MiB is refused for a.jpg but allowed for a.pdf with an image type, so the file name
    // takes part in choosing the ceiling.
    assertTrue(SharedFileStaging.refusesBeforeCopy("a.jpg", "Image/JPEG; q=1", 20 * mib))
    assertFalse(SharedFileStaging.refusesBeforeCopy("a.pdf", "image/png", 20 * mib))
    assertTrue(SharedFileStaging.refusesBeforeCopy("a.zip", null, 101 * mib))
    // A negative size is not refused for a zip, while 101 MiB is.
    assertFalse(SharedFileStaging.refusesBeforeCopy("a.zip", null, -1))
    // Audio of unknown size is refused, like the MP4 above.
    assertTrue(SharedFileStaging.refusesBeforeCopy("voice", "audio/webm", null))
  }

  @Test
  fun namesAreSafeAndEachDeliveryDiffers() {
    assertNull(SharedFileStaging.safeBaseName("../x"))
    assertNull(SharedFileStaging.safeBaseName("a%2f"))
    assertNull(SharedFileStaging.safeBaseName(".."))
    // Sixty x's plus ".pdf" is cut to 40 characters in total.
    assertEquals(40, SharedFileStaging.safeBaseName("x".repeat(60) + ".pdf")!!.length)
    val root = context.cacheDir
    // The extension "p/df" leaves the name with no dot at all. Only delivery differs between a and
    // b, yet their 32-character prefixes differ.
    val a = SharedFileStaging.stagingFile(root, "k", null, "p/df", delivery = "1")
    val b = SharedFileStaging.stagingFile(root, "k", null, "pdf", delivery = "2")
    assertFalse(a.name.contains('.'))
    assertTrue(b.name.endsWith(".pdf"))
    assertNotEquals(a.name.substring(0, 32), b.name.substring(0, 32))
  }

  @Test
  fun sharedPathsOutsidePrivateRootsOnly() {
    val root = context.cacheDir
    // A real file is written under filesDir, so the check meets an existing private file rather
    // than a missing one.
    val private = File(context.filesDir, "secret.txt").apply { writeText("x") }
    assertNull(SharedFileStaging.checkedSharedPath(private.path, listOf(context.filesDir), root))
    assertNull(SharedFileStaging.checkedSharedPath("relative/path", emptyList(), root))
    // The authority check ignores case and accepts the package followed by a dot and more. A
    // longer name that merely begins with the package is rejected.
    assertTrue(SharedFileStaging.isOwnAuthority("DEV.bridebex.evo.files", "dev.bridebex.evo"))
    assertFalse(SharedFileStaging.isOwnAuthority("dev.bridebex.evolution", "dev.bridebex.evo"))
    // A root that cannot be used makes stagingFile throw SecurityException instead of returning a
    // file.
    assertThrows(SecurityException::class.java) {
      SharedFileStaging.stagingFile(File("/proc/no-such-root"), "k", "a", null)
    }
  }
}
