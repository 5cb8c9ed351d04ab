/*
 * Checks that IpFilter parses a single address, an inclusive range, and a semicolon list that has
 * spaces and a trailing separator, and that it rejects malformed entries both when built and when
 * checking an address.
 */
package almerix.lib.sports.dispatch.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IpFilterTest {

    @Test
    void singleAddressRangeListAndMalformedEntries() {
        IpFilter single = new IpFilter("127.0.0.1");
        assertTrue(single.includes("127.0.0.1"));
        assertFalse(single.includes("127.0.0.2"));

        IpFilter range = new IpFilter("10.0.0.1-10.0.1.9");
        assertTrue(range.includes("10.0.0.200"));
        assertTrue(range.includes("10.0.1.9"));
        assertFalse(range.includes("10.0.1.10"));
        assertFalse(range.includes("9.255.255.255"));

        // Spaces around entries and around the dash are accepted, and the empty entry after the
        // final ';' is skipped rather than rejected.
        IpFilter list = new IpFilter(" 127.0.0.1 ; 192.168.0.10 - 192.168.0.20 ;");
        assertTrue(list.includes("127.0.0.1"));
        assertTrue(list.includes("192.168.0.15"));
        assertFalse(list.includes("192.168.0.21"));

        // A single bad entry, here an octet above 255, makes the whole list fail at construction.
        assertThrows(IllegalArgumentException.class, () -> new IpFilter("127.0.0.1;300.0.0.1"));
        assertThrows(IllegalArgumentException.class, () -> new IpFilter("10.0.0.1-10.0.0.2-10.0.0.3"));
        assertThrows(IllegalArgumentException.class, () -> new IpFilter("10.0.0.9-10.0.0.1"));
        assertThrows(IllegalArgumentException.class, () -> new IpFilter("localhost"));
        // The address being checked must also have four octets.
        assertThrows(IllegalArgumentException.class, () -> single.includes("127.0.0"));
    }
}
