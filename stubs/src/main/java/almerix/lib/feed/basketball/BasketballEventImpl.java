// Stand-in for the feed domain library (almerix.lib.feed): the basketball event value class.
package almerix.lib.feed.basketball;

import java.util.Collection;
import java.util.Map;

import almerix.lib.feed.api.EventType;
import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.core.AbstractEvent;

public class BasketballEventImpl extends AbstractEvent<BasketballEventType> implements BasketballEvent {

    /** The type is a BasketballEventType or null. */
    public BasketballEventImpl(String id, Collection<? extends IBetRecord> records,
            Collection<? extends IBetEventState> states, String matchId, EventType type, Map<String, String> meta) {
        super(id, records, states, matchId, (BasketballEventType) type, meta);
    }
}
