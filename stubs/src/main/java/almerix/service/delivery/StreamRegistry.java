// Stand-in for the delivery service (almerix.service.delivery): which streams each endpoint consumes.
package almerix.service.delivery;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.module.subscriber.StreamId;

public class StreamRegistry {
    private final Map<IEndPoint, Set<StreamId>> streams = new ConcurrentHashMap<>();

    /** The streams of {@code group} that {@code ep} consumes (empty when none). */
    public Set<String> getConsumingStreams(byte group, IEndPoint ep) {
        return streams.getOrDefault(ep, Set.of()).stream()
                .filter(id -> id.group == group).map(id -> id.stream).collect(Collectors.toSet());
    }

    void add(IEndPoint ep, StreamId id) {
        streams.computeIfAbsent(ep, k -> ConcurrentHashMap.newKeySet()).add(id);
    }

    boolean remove(IEndPoint ep, StreamId id) {
        Set<StreamId> ids = streams.get(ep);
        return ids != null && ids.remove(id);
    }

    void removeAll(IEndPoint ep) {
        streams.remove(ep);
    }
}
