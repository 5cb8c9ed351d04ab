// Stand-in for the delivery service (almerix.service.delivery): the streams a host offers; changes reach connected subscribers.
package almerix.service.delivery;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import almerix.lib.delivery.module.subscriber.StreamId;

public class Advertiser {
    private final Map<StreamId, Integer> levels = new ConcurrentHashMap<>();
    private final Runnable onChange;

    Advertiser(Runnable onChange) {
        this.onChange = onChange;
    }

    /** The level is kept but not used for choosing between servers. */
    public void advertise(byte group, String stream, int level) {
        if (!Objects.equals(levels.put(new StreamId(group, stream), level), level)) {
            onChange.run();
        }
    }

    public void remove(byte group, String stream) {
        if (levels.remove(new StreamId(group, stream)) != null) {
            onChange.run();
        }
    }

    public boolean isAdvertised(StreamId id) {
        return levels.containsKey(id);
    }

    public Set<StreamId> advertised() {
        return new HashSet<>(levels.keySet());
    }

    /** The level a stream is advertised at, null when it is not advertised. */
    public Integer level(StreamId id) {
        return levels.get(id);
    }
}
