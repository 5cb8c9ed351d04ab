// Stand-in for the feed domain library (almerix.lib.feed): the state of a two-participant event.
package almerix.lib.feed.api.twoside;

import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IParticipantStats;

public interface IB2EventState extends IBetEventState {
    default IParticipantStats statsOne() {
        return statsOf(0);
    }

    default IParticipantStats statsTwo() {
        return statsOf(1);
    }
}
