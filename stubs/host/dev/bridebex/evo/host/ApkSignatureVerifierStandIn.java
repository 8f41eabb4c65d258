/*
 * Stand-in for android.util.apk.ApkSignatureVerifier, the platform's APK signature check that
 * PackageManager.getPackageArchiveInfo runs when signer flags are asked for. Under Robolectric its
 * native parts (JAR and v4 checks) are missing, so every archive reads as unsigned. A Robolectric
 * shadow, registered for every run in robolectric.properties, that hands the check on to apksig
 * (com.android.tools.build:apksig, Maven Central): the archive's v1/v2/v3 signatures are verified
 * and its signer certificates become the package's SigningDetails.
 */
package dev.bridebex.evo.host;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;
import android.util.apk.ApkSignatureVerifier;
import com.android.apksig.ApkVerifier;
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ApkSignatureVerifier.class, isInAndroidSdk = false)
public class ApkSignatureVerifierStandIn {
  @Implementation
  protected static ParseResult<SigningDetails> verifySignatures(
      ParseInput input, String apkPath, int minSignatureSchemeVersion, boolean verifyFull) {
    try {
      ApkVerifier.Result result = new ApkVerifier.Builder(new File(apkPath)).build().verify();
      if (!result.isVerified()) {
        return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES,
            "Failed to collect certificates from " + apkPath + ": " + result.getAllErrors());
      }
      int scheme = result.isVerifiedUsingV3Scheme() ? 3 : result.isVerifiedUsingV2Scheme() ? 2 : 1;
      if (scheme < minSignatureSchemeVersion) {
        return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES,
            "No signature found in package of version " + minSignatureSchemeVersion + " or newer");
      }
      List<X509Certificate> certificates = result.getSignerCertificates();
      Signature[] signers = new Signature[certificates.size()];
      for (int i = 0; i < signers.length; i++) {
        signers[i] = new Signature(certificates.get(i).getEncoded());
      }
      return input.success(new SigningDetails(signers, scheme));
    } catch (Exception e) {
      return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES,
          "Failed to collect certificates from " + apkPath, e);
    }
  }
}
