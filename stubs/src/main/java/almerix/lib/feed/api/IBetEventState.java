// Stand-in for the feed domain library (almerix.lib.feed): the state (time, scores) of an event as one partition reports it.
package almerix.lib.feed.api;

import java.util.List;

public interface IBetEventState {
    PartitionKey partitionKey();

    int duration();

    String matchId();

    String eventId();

    /** Index 0 = participant one (host), 1 = participant two (guest). */
    List<IParticipantStats> stats();

    default IParticipantStats statsOf(int i) {
        return stats().get(i);
    }
}
