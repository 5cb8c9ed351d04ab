/*
 * Parses a semicolon-separated list of addresses or dash-separated address ranges into IpRange
 * values and tests whether an address falls in any of them. Blank tokens are dropped. Two filters
 * are equal when their range sets are equal.
 */
package almerix.lib.sports.dispatch.network;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class IpFilter {
	final Set<IpRange> ranges;

	public IpFilter(String ranges) {
		List<String> tokens = tokenize(ranges, ";");
		List<IpRange> ipRanges = tokens.stream().map(IpFilter::parseRange).collect(Collectors.toList());
		// parseRange returns null for any token it cannot parse, so one bad token rejects the
		// whole string.
		if (ipRanges.contains(null)) {
			throw new IllegalArgumentException("Unable to parse " + ranges);
		}

		this.ranges = new HashSet<>(ipRanges);
	}

	static IpRange parseRange(String range) {
		List<String> tokens = tokenize(range, "-");
		try {
			if (tokens.size() == 1) {
				return new IpRange(tokens.get(0));
			} else if (tokens.size() == 2) {
				return new IpRange(tokens.get(0), tokens.get(1));
			} else {
				return null;
			}
		} catch (UnknownHostException e) {
			return null;
		}

	}

	static List<String> tokenize(String input, String regex) {
		List<String> tokens = Arrays.asList(input.split(regex));
		return tokens.stream().map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
	}

	public boolean includes(String ip) {
		long address;
		try {
			address = IpRange.parseIp(ip);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Unable to parse " + ip);
		}

		// The OR reduction starts from false, so an empty range set includes no address, and every
		// range is tested.
		return ranges.stream().map(range -> range.includes(address)).reduce(false, Boolean::logicalOr);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ranges == null) ? 0 : ranges.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IpFilter other = (IpFilter) obj;
		if (ranges == null) {
			if (other.ranges != null)
				return false;
		} else if (!ranges.equals(other.ranges))
			return false;
		return true;
	}

}
