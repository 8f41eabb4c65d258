/*
 * Stand-in for android.content.pm.SigningInfo as the framework builds it from a package's
 * SigningDetails. Robolectric's own shadow answers only signers a test set on it, so a
 * SigningInfo that PackageManager made (getPackageArchiveInfo, getPackageInfo) read as unsigned.
 * This Robolectric shadow, registered for every run in robolectric.properties, keeps that shadow's
 * setters and otherwise answers from the real SigningDetails, as the platform class does.
 */
package dev.bridebex.evo.host;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(SigningInfo.class)
public class SigningInfoStandIn extends ShadowSigningInfo {
  @RealObject private SigningInfo real;

  private SigningDetails details() {
    return ReflectionHelpers.getField(real, "mSigningDetails");
  }

  private Signature[] signers() {
    Signature[] set = super.getApkContentsSigners();
    SigningDetails details = details();
    return set != null || details == null ? set : details.getSignatures();
  }

  @Override
  @Implementation
  protected Signature[] getApkContentsSigners() {
    return signers();
  }

  @Override
  @Implementation
  protected boolean hasMultipleSigners() {
    Signature[] signers = signers();
    return signers != null && signers.length > 1;
  }

  @Override
  @Implementation
  protected boolean hasPastSigningCertificates() {
    if (super.hasPastSigningCertificates()) return true;
    SigningDetails details = details();
    return details != null && details.getPastSigningCertificates() != null
        && details.getPastSigningCertificates().length > 0;
  }

  @Override
  @Implementation
  protected Signature[] getSigningCertificateHistory() {
    if (hasMultipleSigners()) return null;
    if (super.hasPastSigningCertificates()) return super.getSigningCertificateHistory();
    SigningDetails details = details();
    if (details != null && hasPastSigningCertificates()) return details.getPastSigningCertificates();
    return signers();
  }
}
