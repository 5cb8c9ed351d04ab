// Stand-in for the feed domain library (almerix.lib.feed): the scores of one participant (base of the sport stats).
package almerix.lib.feed.core;

import java.util.List;

import almerix.lib.feed.api.IParticipantStats;

public class ParticipantStats extends FeedValue implements IParticipantStats {
    private final List<Integer> scores;

    public ParticipantStats(List<Integer> scores) {
        this.scores = scores == null ? List.of() : scores;
    }

    @Override
    public List<Integer> getScores() {
        return scores;
    }

    @Override
    protected Object[] values() {
        return new Object[] {scores};
    }
}
