// Stand-in for the feed domain library (almerix.lib.feed): an event of a basketball match.
package almerix.lib.feed.basketball;

import almerix.lib.feed.api.twoside.IB2Event;

public interface BasketballEvent extends IB2Event {
    @Override
    BasketballEventType eventType();
}
