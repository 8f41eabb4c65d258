/*
 * Stand-in for the package installer's record of who signed the installed app: Robolectric
 * installs the app with no signer. signedBy() reads the signer certificates of an APK with apksig
 * (Maven Central), as the installer verifies them, and gives them to the installed package's
 * PackageInfo (signingInfo and signatures), as if the app had been installed from that APK. The
 * start's `!signed <apk>` line calls it.
 */
package dev.bridebex.evo.host

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

object InstalledSigners {
  /** False when [apk]'s signatures do not verify (an installer refuses it). */
  fun signedBy(context: Context, apk: File): Boolean {
    val result = runCatching { ApkVerifier.Builder(apk).build().verify() }.getOrNull()
    if (result == null || !result.isVerified) return false
    val signers = result.signerCertificates.map { Signature(it.encoded) }.toTypedArray()
    val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
    info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers) }
    @Suppress("DEPRECATION")
    info.signatures = signers
    return true
  }
}
