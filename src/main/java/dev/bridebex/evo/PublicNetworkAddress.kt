/*
 * Decides whether an IP address is publicly routable, for use as a peer address. isPublic first
 * rejects the JDK's own wildcard, loopback, link-local, site-local and multicast categories. It
 * then turns the raw bytes into unsigned ints and sends them to the IPv4 or IPv6 range checks. The
 * IPv6 checks pull out IPv4 addresses embedded under known prefixes and judge them with the same
 * IPv4 rules.
 */
package dev.bridebex.evo

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

internal object PublicNetworkAddress {
  fun isPublic(address: InetAddress): Boolean {
    if (
      address.isAnyLocalAddress ||
        address.isLoopbackAddress ||
        address.isLinkLocalAddress ||
        address.isSiteLocalAddress ||
        address.isMulticastAddress
    ) {
      return false
    }
    // Masking with 0xff turns signed bytes into 0..255, so a byte of -64 becomes 192 and
    // comparisons such as first >= 224 work.
    val bytes = address.address.map { it.toInt() and 0xff }
    return when (address) {
      is Inet4Address -> isPublicIpv4(bytes)
      is Inet6Address -> isPublicIpv6(bytes)
      else -> false
    }
  }

  private fun isPublicIpv4(bytes: List<Int>): Boolean {
    val first = bytes[0]
    val second = bytes[1]
    val third = bytes[2]

    if (first == 0 || first == 10 || first == 127 || first >= 224) return false
    if (first == 100 && second in 64..127) return false
    if (first == 169 && second == 254) return false
    if (first == 172 && second in 16..31) return false
    if (first == 192 && second == 168) return false
    if (first == 192 && second == 0 && (third == 0 || third == 2)) return false
    if (first == 198 && (second == 18 || second == 19)) return false
    if (first == 198 && second == 51 && third == 100) return false
    if (first == 203 && second == 0 && third == 113) return false

    return true
  }

  /**
   * Returns true when the first exclusiveEnd bytes are all zero; an exclusiveEnd of 0 gives true.
   */
  private fun zeroUpTo(bytes: List<Int>, exclusiveEnd: Int): Boolean =
    bytes.subList(0, exclusiveEnd).all { it == 0 }

  private fun isPublicIpv6(bytes: List<Int>): Boolean {
    val first = bytes[0]
    val second = bytes[1]
    val third = bytes[2]
    val fourth = bytes[3]

    // IPv6 unspecified and loopback ranges are not reachable as a peer address.
    if (zeroUpTo(bytes, 12)) return false
    // IPv4-mapped form: ten zero bytes, then 0xff 0xff, then the IPv4 address in bytes 12..15,
    // which is judged by the IPv4 rules.
    if (zeroUpTo(bytes, 10) && bytes[10] == 255 && bytes[11] == 255) {
      return isPublicIpv4(bytes.subList(12, 16))
    }
    // Known IPv4-address space embedded in an IPv6 prefix
    // (IPv4-IPv6 translation prefix)
    if (first == 0 && second == 100 && third == 255 && fourth == 155) {
      // A nonzero byte between the prefix and the embedded address rejects the address outright
      // instead of judging the IPv4 part.
      if (!bytes.subList(4, 12).all { it == 0 }) return false
      return isPublicIpv4(bytes.subList(12, 16))
    }
    // 2002::/16 IPv6-to-IPv4 relay prefix
    if (first == 0x20 && second == 0x02) {
      // Under this prefix the embedded IPv4 address sits in bytes 2..5, right after the two prefix
      // bytes.
      return isPublicIpv4(bytes.subList(2, 6))
    }
    // 2001::/32 Teredo and 2001:db8::/32 documentation
    if (first == 0x20 && second == 0x01) {
      // && binds tighter than ||, so this rejects 2001:0000 or 2001:0db8 and lets other 2001
      // addresses fall through to the later checks.
      if (third == 0 && fourth == 0 || third == 0x0d && fourth == 0xb8) return false
    }
    // 100::/64 discard-only prefix
    if (first == 0x01 && second == 0x00 && bytes.subList(2, 8).all { it == 0 }) return false

    // fc00::/7 Unique-local
    if ((first and 0xfe) == 0xfc) return false
    // fe00::/8 link-local and ff00::/8 multicast
    if (first == 0xfe || first == 0xff) return false
    // Any address that passes every exclusion above counts as public.
    return true
  }
}
