// Stand-in for the feed domain library (almerix.lib.feed): the tennis event value class.
package almerix.lib.feed.tennis;

import java.util.Collection;
import java.util.Map;

import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.core.AbstractEvent;

public class TennisEventImpl extends AbstractEvent<TennisEventType> implements TennisEvent {

    public TennisEventImpl(String id, Collection<? extends IBetRecord> records,
            Collection<? extends IBetEventState> states, String matchId, TennisEventType type, Map<String, String> meta) {
        super(id, records, states, matchId, type, meta);
    }
}
