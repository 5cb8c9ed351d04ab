// Stand-in for the feed domain library (almerix.lib.feed): shared base of the two-participant sport event states.
package almerix.lib.feed.core;

import java.util.Arrays;
import java.util.List;

import almerix.lib.feed.api.IParticipantStats;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.twoside.IB2EventState;

/** S is the sport's segment enum. */
public abstract class AbstractEventState<S> extends FeedValue implements IB2EventState {
    private final IParticipantStats statsOne;
    private final IParticipantStats statsTwo;
    private final int duration;
    private final PartitionKey key;
    private final String matchId;
    private final String eventId;
    private final S segment;
    private final int bookPriority;

    protected AbstractEventState(IParticipantStats statsOne, IParticipantStats statsTwo, int duration,
            PartitionKey key, String matchId, String eventId, S segment, int bookPriority) {
        this.statsOne = statsOne;
        this.statsTwo = statsTwo;
        this.duration = duration;
        this.key = key;
        this.matchId = matchId;
        this.eventId = eventId;
        this.segment = segment;
        this.bookPriority = bookPriority;
    }

    @Override
    public List<IParticipantStats> stats() {
        return Arrays.asList(statsOne, statsTwo);
    }

    @Override
    public int duration() {
        return duration;
    }

    @Override
    public PartitionKey partitionKey() {
        return key;
    }

    @Override
    public String matchId() {
        return matchId;
    }

    @Override
    public String eventId() {
        return eventId;
    }

    public S segment() {
        return segment;
    }

    public int bookPriority() {
        return bookPriority;
    }

    @Override
    protected Object[] values() {
        return new Object[] {key, matchId, eventId, duration, statsOne, statsTwo, segment, bookPriority};
    }
}
