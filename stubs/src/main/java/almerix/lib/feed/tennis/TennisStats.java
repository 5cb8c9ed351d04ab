// Stand-in for the feed domain library (almerix.lib.feed): the scores of one tennis participant.
package almerix.lib.feed.tennis;

import java.util.List;

import almerix.lib.feed.core.ParticipantStats;

public class TennisStats extends ParticipantStats {

    public TennisStats(List<Integer> scores) {
        super(scores);
    }
}
