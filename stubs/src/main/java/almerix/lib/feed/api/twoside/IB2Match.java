// Stand-in for the feed domain library (almerix.lib.feed): a match between two participants.
package almerix.lib.feed.api.twoside;

import java.util.Arrays;
import java.util.List;

import almerix.lib.feed.api.IBetMatch;

public interface IB2Match extends IBetMatch {
    String participantOne();

    String participantTwo();

    @Override
    default List<String> participants() {
        return Arrays.asList(participantOne(), participantTwo());
    }
}
