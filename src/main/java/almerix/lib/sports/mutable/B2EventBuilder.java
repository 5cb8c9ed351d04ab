/*
 * Accumulates a two-sided betting event as mutable state: a map of records keyed by generateKey
 * and a map of event states keyed by partition key, both optionally seeded from an existing
 * IB2Event by the constructor. Single-record changes arrive through insertChild, updateChild and
 * deleteChild, while the aggregate methods fold in or remove the states carried by another event.
 * reset splits the state and records of one partition key off into a separate builder and removes
 * them from this one. isEmpty and the result of aggregateDelete both report whether any states
 * remain.
 */
package almerix.lib.sports.mutable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import almerix.lib.feed.api.EventType;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.twoside.IB2Event;
import almerix.lib.feed.api.twoside.IB2EventState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class B2EventBuilder implements IBetEventBuilder {
    private static Logger log = LoggerFactory.getLogger(B2EventBuilder.class);

    protected String id;
    /**
     * Keyed by generateKey of each record, so a record whose key is already present replaces the
     * stored one.
     */
    protected Map records = new HashMap<>();
    protected String matchId;
    protected EventType type;
    protected Map<String, String> meta;
    /**
     * Keyed by partition key, so it holds at most one state per key; its emptiness is what isEmpty
     * and aggregateDelete report.
     */
    protected Map states = new HashMap<>();


    public void setId(String id) {
        this.id = id;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public void setMeta(Map<String, String> meta) {
        this.meta = meta;
    }


    /**
     * Identity fields and a copy of the meta map are always taken from the event, but records and
     * states only when cloneChildren is true; otherwise both fields keep their initial empty maps.
     * Any event that is not an IB2Event is rejected with IllegalArgumentException.
     */
    protected void mergeFrom(IBetEvent t, boolean cloneChildren) {
        if (!(t instanceof IB2Event)) {
            throw new IllegalArgumentException("Expected IB2Event for B2EventBuilder");
        }
        IB2Event event = (IB2Event) t;
        this.id = t.id();
        if (cloneChildren && t.records() != null) {
            // Collectors.toMap throws IllegalStateException if two records yield the same key, so
            // the source event must not contain records with duplicate keys.
            records = event.records().stream().collect(Collectors.toMap(r -> generateKey(r), r -> r));
            setStates(event.eventStates());
        }

        this.matchId = event.matchId();
        this.type = event.eventType();
        this.meta = new HashMap<>(t.meta());
    }


    @Override
    public void addState(IBetEventState state) {
        // A state with an existing partition key overwrites the previous one.
        states.put(state.partitionKey(), state);
    }

    public void setStates(Collection<? extends IB2EventState> states) {
        if (states != null) {
            // Replaces the whole map instead of merging into it; a null collection leaves the
            // current states unchanged, and duplicate partition keys make toMap throw.
            this.states = states.stream().collect(Collectors.toMap(s -> s.partitionKey(), s-> s));
        }
    }

    public B2EventBuilder(IBetEvent event, boolean cloneChildren) {
        mergeFrom(event, cloneChildren);
    }

    @Override
    public String insertChild(IBetRecord rec) {
        // An existing record under the same key is overwritten.
        records.put(generateKey(rec), rec);
        return null;
    }


    @Override
    public void updateChild(IBetRecord rec) {
        // The stored record is found by the key of the incoming one; if none matches, the update
        // is only logged and dropped.
        Object temp = records.get(generateKey(rec));
        if (temp == null) {
            log.error("[UpdateOdd] Cannot find record {}_{}_{}_{}", matchId, this.id, rec.id(), rec.source());
        } else {
            IBetRecord exist = (IBetRecord) temp;
            // The stored record is merged with the incoming one through a fresh builder, and the
            // built result replaces the stored entry, so any field the merge does not copy keeps
            // its stored value.
            IBetRecordBuilder builder = BuilderProvider.getBuilder(exist);
            builder.merge(rec);
            records.put(generateKey(exist), builder.build());
        }
    }


    @Override
    public String deleteChild(IBetRecord rec) {
        records.remove(generateKey(rec));

        return null;
    }

    @Override
    public void aggregateInsert(IBetEvent event) {
        // Upserts each state of the other event by partition key; its records are not touched.
        Iterator<? extends IBetEventState> stateIterator = event.eventStates().iterator();
        while (stateIterator.hasNext()) {
            IBetEventState state = stateIterator.next();
            states.put(state.partitionKey(), state);
        }
    }

    @Override
    public void aggregateUpdate(IBetEvent event) {
        // Same upsert as aggregateInsert: a state replaces any existing one with the same
        // partition key.
        Iterator<? extends IBetEventState> stateIterator = event.eventStates().iterator();
        while (stateIterator.hasNext()) {
            IBetEventState state = stateIterator.next();
            states.put(state.partitionKey(), state);
        }
    }

    @Override
    public boolean aggregateDelete(IBetEvent event) {

        // Removes the states whose keys appear in the other event and returns true when none
        // remain; for example, removing the only stored state returns true.
        Iterator<? extends IBetEventState> stateIterator = event.eventStates().iterator();
        while (stateIterator.hasNext()) {
            IBetEventState state = stateIterator.next();
            states.remove(state.partitionKey());
        }
        return states.isEmpty();
    }


    @Override
    public IBetEventBuilder reset(PartitionKey key) {
        // A null result tells the caller that nothing was held for this key.
        if (!states.containsKey(key)) {
            //this will be the base case for the reset condition
            return null;
        }

        // Starts from a builder for a snapshot of this event and empties its maps, so only the
        // state and records moved below end up in it.
        B2EventBuilder removedDataEventBuilder = (B2EventBuilder) BuilderProvider.getBuilder(build());
        //possible we can use filter here
        removedDataEventBuilder.states.clear();
        removedDataEventBuilder.records.clear();

        // Removing through the iterator lets entries leave this builder while the map is being
        // walked without a ConcurrentModificationException.
        Iterator<Map.Entry<PartitionKey, IBetEventState>> it = states.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PartitionKey, IBetEventState> stateEntry = it.next();
            if (stateEntry.getKey().equals(key)) {
                removedDataEventBuilder.states.put(stateEntry.getKey(), stateEntry.getValue());
                it.remove();
            }
        }

        // A record belongs to the partition when both its source and oddType equal the key's; for
        // a key with source S and type O, a record from S with type O moves, while one from S with
        // another type stays.
        Iterator<Map.Entry<String, IBetRecord>> rit = records.entrySet().iterator();
        while (rit.hasNext()) {
            Map.Entry<String, IBetRecord> recordEntry = rit.next();
            if (recordEntry.getValue().source().equals(key.source()) && recordEntry.getValue().oddType().equals(key.oddType())) {
                removedDataEventBuilder.insertChild(recordEntry.getValue());
                rit.remove();
            }
        }

        return removedDataEventBuilder;

    }


    @Override
    public boolean isEmpty() {
        // A null state map counts as empty.
        if (states == null) {
            return true;
        } else {
            return states.isEmpty();
        }
    }

}
