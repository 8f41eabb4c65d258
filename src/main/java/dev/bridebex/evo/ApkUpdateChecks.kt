/*
 * Provides the checks behind update verification. A stream is hashed to lowercase hex, two hex
 * digests are compared without regard to case, and two certificate lists are judged to share a
 * signer by comparing SHA-256 fingerprints.
 */
package dev.bridebex.evo

import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * Reads until read() returns -1 and emits two lowercase hex digits per byte, so the result is 64
 * characters long.
 */
fun sha256Hex(input: InputStream): String {
  val digest = MessageDigest.getInstance("SHA-256")
  val buffer = ByteArray(64 * 1024)
  var read: Int
  while (input.read(buffer).also { read = it } >= 0) {
    digest.update(buffer, 0, read)
  }
  return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Lowercasing both sides with Locale.ROOT lets an uppercase expected digest match the lowercase
 * output of sha256Hex.
 */
fun sha256Matches(actualHex: String, expectedHex: String): Boolean =
  MessageDigest.isEqual(
    actualHex.lowercase(Locale.ROOT).toByteArray(),
    expectedHex.lowercase(Locale.ROOT).toByteArray()
  )

// Compare SHA-256 certificate fingerprints

private fun fingerprint(certificate: ByteArray): String =
  MessageDigest.getInstance("SHA-256").digest(certificate)
    .joinToString("") { "%02x".format(it) }

// Same signer as the installed app: identical signer sets, or a single-signer candidate whose
// certificate history contains the installed signer.
fun signersMatch(
  installed: List<ByteArray>,
  candidate: List<ByteArray>,
  candidateHistory: List<ByteArray>,
): Boolean {
  // An empty list on either side never matches, even against another empty list.
  if (installed.isEmpty() || candidate.isEmpty()) return false
  val installedPrints = installed.map(::fingerprint).toSet()
  val candidatePrints = candidate.map(::fingerprint).toSet()
  // Comparing as sets ignores both order and duplicate certificates.
  if (installedPrints == candidatePrints) return true
  // The certificate-history path applies only when both sides have exactly one signer.
  if (installedPrints.size != 1 || candidatePrints.size != 1 || candidateHistory.isEmpty()) {
    return false
  }
  return candidateHistory.map(::fingerprint).contains(installedPrints.first())
}
