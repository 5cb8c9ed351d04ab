// Stand-in for the feed domain library (almerix.lib.feed): shared base of the two-participant sport events.
package almerix.lib.feed.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import almerix.lib.feed.api.EventType;
import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.twoside.IB2Event;
import almerix.lib.feed.api.twoside.IB2EventState;

/**
 * Keeps the records and states collections it is given (decoders add records afterwards); records and states
 * are looked up on each call. T is the sport's event type enum.
 */
public abstract class AbstractEvent<T extends EventType> extends FeedValue implements IB2Event {
    private final String id;
    private final Collection<? extends IBetRecord> records;
    private final Collection<? extends IBetEventState> states;
    private final String matchId;
    private final T type;
    private final Map<String, String> meta;

    protected AbstractEvent(String id, Collection<? extends IBetRecord> records,
            Collection<? extends IBetEventState> states, String matchId, T type, Map<String, String> meta) {
        this.id = id;
        this.records = records == null ? List.of() : records;
        this.states = states == null ? List.of() : states;
        this.matchId = matchId;
        this.type = type;
        this.meta = meta == null ? Map.of() : meta;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String matchId() {
        return matchId;
    }

    @Override
    public T eventType() {
        return type;
    }

    @Override
    public Map<String, String> meta() {
        return Collections.unmodifiableMap(meta);
    }

    @Override
    public Collection<? extends IBetRecord> records() {
        return Collections.unmodifiableCollection(records);
    }

    /** The states of a two-participant event are IB2EventStates (the sport state classes). */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<? extends IB2EventState> eventStates() {
        return Collections.unmodifiableCollection((Collection<? extends IB2EventState>) states);
    }

    @Override
    protected Object[] values() {
        return new Object[] {id, matchId, type, meta, new HashSet<>(records), new HashSet<>(states)};
    }
}
