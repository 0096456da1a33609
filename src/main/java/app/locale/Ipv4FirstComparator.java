/*
 * Orders InetAddress values by family alone, mapping IPv4 to key 0 and every other address to 1.
 */
package app.locale;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Sorts IPv4 addresses ahead of all other addresses
public final class Ipv4FirstComparator<T> implements Comparator {
   @Override
   public final int compare(Object a, Object b) {
      // Two addresses of the same family compare equal.
      return ComparisonsKt.compareValues(!(((InetAddress)a) instanceof Inet4Address) ? 1 : 0, !(((InetAddress)b) instanceof Inet4Address) ? 1 : 0);
   }
}
