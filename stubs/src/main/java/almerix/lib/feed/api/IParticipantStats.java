// Stand-in for the feed domain library (almerix.lib.feed): the scores of one participant.
package almerix.lib.feed.api;

import java.util.List;

public interface IParticipantStats {
    List<Integer> getScores();
}
