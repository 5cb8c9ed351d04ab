// Stand-in for the feed domain library (almerix.lib.feed): the state of a basketball event: per-team stats, segment, timeout.
package almerix.lib.feed.basketball;

import org.apache.commons.lang3.ArrayUtils;

import almerix.lib.feed.api.IParticipantStats;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.core.AbstractEventState;

public class BasketballEventState extends AbstractEventState<BasketballSegment> {
    private final boolean timeout;

    public BasketballEventState(IParticipantStats statsOne, IParticipantStats statsTwo, int duration, PartitionKey key,
            String matchId, String eventId, BasketballSegment segment, boolean timeout, int bookPriority) {
        super(statsOne, statsTwo, duration, key, matchId, eventId, segment, bookPriority);
        this.timeout = timeout;
    }

    public boolean isTimeout() {
        return timeout;
    }

    @Override
    protected Object[] values() {
        return ArrayUtils.add(super.values(), timeout);
    }
}
