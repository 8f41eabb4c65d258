/*
 * Stand-in for the public internet: this machine has no public address and no outside DNS, so the
 * app's PublicNetworkAddress rule refuses every server it can reach. A Robolectric shadow,
 * registered for every run in robolectric.properties, that answers "public" for exactly the
 * addresses named in the system property start.publicAddresses (plain addresses, comma separated,
 * e.g. -Dstart.publicAddresses=127.0.0.1,::1) and hands every other address to the real rule, so
 * an address that is not named is judged as on a device. Without the property nothing changes.
 */
package dev.bridebex.evo.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import dev.bridebex.evo.PublicNetworkAddress;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = PublicNetworkAddress.class, isInAndroidSdk = false)
public class PublicNetworkAddressStandIn {
  public static final String PROPERTY = "start.publicAddresses";

  @RealObject private PublicNetworkAddress real;

  @Implementation
  protected boolean isPublic(InetAddress address) {
    return named(address) || reflector(Rule.class, real).isPublic(address);
  }

  private static boolean named(InetAddress address) {
    String list = System.getProperty(PROPERTY, "");
    for (String name : list.split(",")) {
      if (name.isBlank()) continue;
      try {
        if (InetAddress.getByName(name.trim()).equals(address)) return true;
      } catch (UnknownHostException e) {
        throw new IllegalArgumentException(PROPERTY + ": not an address: " + name, e);
      }
    }
    return false;
  }

  @ForType(PublicNetworkAddress.class)
  interface Rule {
    @Direct
    boolean isPublic(InetAddress address);
  }
}
