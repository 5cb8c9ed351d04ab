// Stand-in for the feed domain library (almerix.lib.feed): the state of a tennis event: per-player stats, set, game, segment.
package almerix.lib.feed.tennis;

import org.apache.commons.lang3.ArrayUtils;

import almerix.lib.feed.api.IParticipantStats;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.core.AbstractEventState;

public class TennisEventState extends AbstractEventState<TennisSegment> {
    private final int set;
    private final int game;

    public TennisEventState(IParticipantStats statsOne, IParticipantStats statsTwo, int duration, PartitionKey key,
            String matchId, String eventId, int set, int game, TennisSegment segment, int bookPriority) {
        super(statsOne, statsTwo, duration, key, matchId, eventId, segment, bookPriority);
        this.set = set;
        this.game = game;
    }

    public int set() {
        return set;
    }

    public int game() {
        return game;
    }

    @Override
    protected Object[] values() {
        return ArrayUtils.addAll(super.values(), set, game);
    }
}
