// Stand-in for the feed domain library (almerix.lib.feed): an event of a tennis match.
package almerix.lib.feed.tennis;

import almerix.lib.feed.api.twoside.IB2Event;

public interface TennisEvent extends IB2Event {
    @Override
    TennisEventType eventType();
}
