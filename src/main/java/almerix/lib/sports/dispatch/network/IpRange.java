/*
 * Models an inclusive IPv4 range as two unsigned 32-bit values parsed from dotted literals. It
 * tests membership by plain numeric comparison.
 */
package almerix.lib.sports.dispatch.network;

import java.net.UnknownHostException;

/**
 * An inclusive range of IPv4 addresses.
 */
class IpRange {
	final long from;
	final long to;

	IpRange(String ip) throws UnknownHostException {
		this(ip, ip);
	}

	IpRange(String from, String to) throws UnknownHostException {
		this.from = parseIp(from);
		this.to = parseIp(to);
		// A single-address range has from equal to to. Reversed bounds are rejected.
		if (this.from > this.to) {
			throw new IllegalArgumentException("Invalid range " + from + "-" + to);
		}
	}

	/**
	 * Parses a dotted IPv4 literal into its unsigned 32-bit value. No name lookup is done.
	 */
	static long parseIp(String ip) throws UnknownHostException {
		// The split limit of -1 keeps trailing empty parts, so "1.2.3." gives four parts and then
		// fails on the empty one. A null input yields zero parts and fails the count check.
		String[] parts = ip == null ? new String[0] : ip.trim().split("\\.", -1);
		if (parts.length != 4) {
			throw new UnknownHostException("Not an IPv4 address: " + ip);
		}
		long address = 0;
		for (String part : parts) {
			if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(ch -> ch >= '0' && ch <= '9')) {
				throw new UnknownHostException("Not an IPv4 address: " + ip);
			}
			int octet = Integer.parseInt(part);
			if (octet > 255) {
				throw new UnknownHostException("Not an IPv4 address: " + ip);
			}
			address = (address << 8) | octet;
		}
		return address;
	}

	boolean includes(long address) {
		return from <= address && address <= to;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(from) * 31 + Long.hashCode(to);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		IpRange other = (IpRange) obj;
		return from == other.from && to == other.to;
	}
}
