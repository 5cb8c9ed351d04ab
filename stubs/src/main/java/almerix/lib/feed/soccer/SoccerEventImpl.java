// Stand-in for the feed domain library (almerix.lib.feed): the soccer event value class.
package almerix.lib.feed.soccer;

import java.util.Collection;
import java.util.Map;

import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.core.AbstractEvent;

public class SoccerEventImpl extends AbstractEvent<SoccerEventType> implements SoccerEvent {

    public SoccerEventImpl(String id, Collection<? extends IBetRecord> records,
            Collection<? extends IBetEventState> states, String matchId, SoccerEventType type, Map<String, String> meta) {
        super(id, records, states, matchId, type, meta);
    }
}
