package dev.bridebex.evo

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import com.android.apksig.ApkSigner
import dev.bridebex.evo.start.Js
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class ApkUpdateTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val work by lazy { File(app.cacheDir, "apk-work").apply { mkdirs() } }

  private fun run(vararg command: String) {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
  }

  /** A key and its self-signed certificate, made by the JDK's keytool. */
  private fun signer(name: String): Pair<PrivateKey, X509Certificate> {
    val store = File(work, "$name.p12")
    run("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12",
      "-storepass", "secret", "-alias", name, "-dname", "CN=$name", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365")
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
    return keys.getKey(name, "secret".toCharArray()) as PrivateKey to keys.getCertificate(name) as X509Certificate
  }

  /** An .apk of [pkg] at [version], built by aapt and signed (v2/v3) by apksig. */
  private fun apk(name: String, pkg: String, version: Int, key: Pair<PrivateKey, X509Certificate>): File {
    val manifest = File(work, "$name/AndroidManifest.xml").apply {
      parentFile!!.mkdirs()
      writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
        android:versionCode="$version"><uses-sdk android:minSdkVersion="24"/><application/></manifest>""")
    }
    val unsigned = File(work, "$name.unsigned")
    run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path)
    val target = File(app.filesDir, "bridebex-updates/$name.apk").apply { parentFile!!.mkdirs() }
    ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("app", key.first, listOf(key.second)).build()))
      .setInputApk(unsigned).setOutputApk(target).setMinSdkVersion(24).setV1SigningEnabled(false).build().sign()
    return target
  }

  private fun sha256(file: File) = file.inputStream().use(::sha256Hex)

  @Test fun verifyApkResolvesAMatchingUpdateAndRejectsEachMismatch() {
    ModulesJobsTest.freshFileProvider()
    val ours = signer("ours")
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    // The installed app is signed with the same key (the device's part).
    info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(ours.second.encoded))) }
    val update = apk("update", app.packageName, 7, ours)
    fun verify(file: File, digest: String = sha256(file), version: Int = 7) =
      Js.call("BridebexApkUpdate", "verifyApk", """["${Uri.fromFile(file)}", "$digest", $version]""")!!

    assertEquals("content://${app.packageName}.FileSystemFileProvider/updates/update.apk",
      JSONObject(verify(update).removePrefix("resolve ")).getString("contentUri"))
    assertEquals("reject apk_sha256_mismatch digest mismatch", verify(update, "0".repeat(64)))
    assertEquals("reject apk_version_mismatch version mismatch", verify(update, version = 8))
    assertEquals("reject apk_package_mismatch package mismatch", verify(apk("other", "org.example.other", 7, ours)))
    assertEquals("reject apk_signature_mismatch signer mismatch", verify(apk("stranger", app.packageName, 7, signer("stranger"))))
    val outside = update.copyTo(File(app.filesDir, "update.apk"))
    assertEquals("reject apk_location outside the update directory", verify(outside))
    assertEquals("""resolve {"versionCode":0,"versionName":"","packageName":"${app.packageName}"}""", Js.call("BridebexApkUpdate", "installedVersion"))
    assertEquals("resolve false", Js.call("BridebexApkUpdate", "canRequestPackageInstalls"))
  }
}
