// Stand-in for the feed domain library (almerix.lib.feed): the state of a soccer event: scores, cards, segment. Its stats are
// [host{scores=[hostScore, hostCard]}, guest{scores=[guestScore, guestCard]}].
package almerix.lib.feed.soccer;

import java.util.List;

import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.core.AbstractEventState;
import almerix.lib.feed.core.ParticipantStats;

public class SoccerEventState extends AbstractEventState<SoccerSegment> {

    public SoccerEventState(int duration, PartitionKey key, String matchId, String eventId, int hostScore,
            int guestScore, int hostCard, int guestCard, SoccerSegment segment, int bookPriority) {
        super(new ParticipantStats(List.of(hostScore, hostCard)), new ParticipantStats(List.of(guestScore, guestCard)),
                duration, key, matchId, eventId, segment, bookPriority);
    }

    public int hostScore() {
        return statsOne().getScores().get(0);
    }

    public int hostCard() {
        return statsOne().getScores().get(1);
    }

    public int guestScore() {
        return statsTwo().getScores().get(0);
    }

    public int guestCard() {
        return statsTwo().getScores().get(1);
    }
}
