// Stand-in for the feed domain library (almerix.lib.feed): an event of a two-participant match.
package almerix.lib.feed.api.twoside;

import java.util.Collection;

import almerix.lib.feed.api.EventType;
import almerix.lib.feed.api.IBetEvent;

public interface IB2Event extends IBetEvent {
    EventType eventType();

    @Override
    Collection<? extends IB2EventState> eventStates();
}
