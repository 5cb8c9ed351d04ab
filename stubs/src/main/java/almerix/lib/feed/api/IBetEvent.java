// Stand-in for the feed domain library (almerix.lib.feed): an event (market group) of a match, with its records and per-partition states.
package almerix.lib.feed.api;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public interface IBetEvent {
    String id();

    String matchId();

    Map<String, String> meta();

    Collection<? extends IBetRecord> records();

    Collection<? extends IBetEventState> eventStates();

    /** The record of that source and id, or null. */
    default IBetRecord record(String source, long id) {
        for (IBetRecord r : records()) {
            if (r.id() == id && Objects.equals(r.source(), source)) {
                return r;
            }
        }
        return null;
    }

    default Collection<? extends IBetRecord> getRecords(String source) {
        return records().stream().filter(r -> Objects.equals(r.source(), source)).collect(Collectors.toList());
    }

    /** A representative state: the first one, or null when there is none. */
    default IBetEventState eventState() {
        return eventStates().stream().findFirst().orElse(null);
    }

    /** The state whose partition key has that source, or null. */
    default IBetEventState getEventState(String source) {
        return eventStates().stream()
                .filter(s -> s.partitionKey() != null && Objects.equals(s.partitionKey().source(), source))
                .findFirst().orElse(null);
    }
}
