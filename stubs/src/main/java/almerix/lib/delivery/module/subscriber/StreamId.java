// Stand-in for the delivery framework (almerix.lib.delivery): a stream within a message group.
package almerix.lib.delivery.module.subscriber;

import java.util.Objects;

public class StreamId {
    public Byte group;
    public String stream;

    public StreamId(byte group, String stream) {
        this.group = group;
        this.stream = stream;
    }

    /** "group:stream", e.g. "70:SOCCER_b1_LIVE". */
    public String getIdentifier() {
        return group + ":" + stream;
    }

    /** The inverse of {@link #getIdentifier()}. */
    public static StreamId parse(String identifier) {
        int colon = identifier.indexOf(':');
        return new StreamId(Byte.parseByte(identifier.substring(0, colon)), identifier.substring(colon + 1));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StreamId && Objects.equals(group, ((StreamId) o).group) && Objects.equals(stream, ((StreamId) o).stream);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, stream);
    }

    @Override
    public String toString() {
        return getIdentifier();
    }
}
