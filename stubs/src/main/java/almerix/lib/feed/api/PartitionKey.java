// Stand-in for the feed domain library (almerix.lib.feed): the partition a feed stream carries, printed as SPORT_source_ODDTYPE (e.g. SOCCER_b1_LIVE).
package almerix.lib.feed.api;

import java.util.Objects;

public final class PartitionKey {
    private final String source;
    private final OddType oddType;
    private final SportType sportType;

    public PartitionKey(String source, OddType oddType, SportType sportType) {
        this.source = source;
        this.oddType = oddType;
        this.sportType = sportType;
    }

    /** Parses the form printed by {@link #toString()}; the source may itself contain '_'. */
    public static PartitionKey fromString(String s) {
        int first = s.indexOf('_');
        int last = s.lastIndexOf('_');
        if (first < 0 || last <= first) {
            throw new IllegalArgumentException("Not a partition key: " + s);
        }
        return new PartitionKey(s.substring(first + 1, last), OddType.valueOf(s.substring(last + 1)),
                SportType.valueOf(s.substring(0, first)));
    }

    public String source() {
        return source;
    }

    public OddType oddType() {
        return oddType;
    }

    public SportType sportType() {
        return sportType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PartitionKey)) {
            return false;
        }
        PartitionKey k = (PartitionKey) o;
        return Objects.equals(source, k.source) && oddType == k.oddType && sportType == k.sportType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, oddType, sportType);
    }

    @Override
    public String toString() {
        return sportType + "_" + source + "_" + oddType;
    }
}
