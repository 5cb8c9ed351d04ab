// Stand-in for the feed domain library (almerix.lib.feed): the scores of one basketball participant.
package almerix.lib.feed.basketball;

import java.util.List;

import almerix.lib.feed.core.ParticipantStats;

public class BasketballStats extends ParticipantStats {

    public BasketballStats(List<Integer> scores) {
        super(scores);
    }
}
