// Stand-in for the feed domain library (almerix.lib.feed): an event of a soccer match.
package almerix.lib.feed.soccer;

import almerix.lib.feed.api.twoside.IB2Event;

public interface SoccerEvent extends IB2Event {
    @Override
    SoccerEventType eventType();
}
