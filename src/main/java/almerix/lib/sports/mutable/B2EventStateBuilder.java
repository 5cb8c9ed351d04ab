/*
 * Holds the mutable fields of a two-sided event state: stats for both participants, duration,
 * partition key, match and event ids, and a creation time, all filled from an existing
 * IB2EventState by the constructor. merge later overwrites every field except createdTime from
 * another state.
 */
package almerix.lib.sports.mutable;

import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IParticipantStats;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.twoside.IB2EventState;

public abstract class B2EventStateBuilder implements IBetEventStateBuilder {

    protected IParticipantStats statsOne;
    protected IParticipantStats statsTwo;
    protected int duration;
    protected PartitionKey key;
    protected String matchId;
    protected String eventId;
    protected long createdTime;

    /**
     * Rejects any state that is not an IB2EventState with IllegalArgumentException. createdTime
     * comes from the current clock rather than the source, so it marks when this builder was
     * filled.
     */
    public void mergeFrom(IBetEventState state) {
        if (!(state instanceof IB2EventState)) {
            throw new IllegalArgumentException("State passed to B2EventStateBuilder is not B2EventState " + state.getClass());
        }
        IB2EventState b2State = (IB2EventState) state;
        statsOne = b2State.statsOne();
        statsTwo = b2State.statsTwo();
        duration = b2State.duration();
        key = b2State.partitionKey();
        matchId = b2State.matchId();
        eventId = b2State.eventId();
        createdTime = System.currentTimeMillis();
    }

    public void setStatsOne(IParticipantStats statsOne) {
        this.statsOne = statsOne;
    }

    public void setStatsTwo(IParticipantStats statsTwo) {
        this.statsTwo = statsTwo;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setKey(PartitionKey key) {
        this.key = key;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public B2EventStateBuilder(IBetEventState state) {
        mergeFrom(state);
    }


    @Override
    public void merge(IBetEventState state) {
        // No type check here: participant stats are read by index, 0 for the first and 1 for the
        // second, and createdTime keeps its value from mergeFrom.
        setStatsOne(state.statsOf(0));
        setStatsTwo(state.statsOf(1));
        setDuration(state.duration());
        setEventId(state.eventId());
        setMatchId(state.matchId());
        setKey(state.partitionKey());
    }

}
