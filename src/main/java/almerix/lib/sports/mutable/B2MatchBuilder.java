/*
 * Builds a two-participant match from an existing IB2Match and then merges per-partition
 * contributions into it. The AGGREGATE_KEY entry of meta lists the partition keys currently
 * contributing: aggregateInsert adds a key, aggregateDelete and reset remove one, and isEmpty
 * reads that entry. Child events are stored by id, and insertChild, updateChild and deleteChild
 * merge an incoming event into the stored one through a builder from BuilderProvider, then store
 * the rebuilt event. The constructor runs mergeFrom, which gives meta a fresh HashMap before
 * setPartition or any aggregate call writes to it.
 */
package almerix.lib.sports.mutable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.api.twoside.IB2Match;
import almerix.lib.sports.util.PbufToApiConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class B2MatchBuilder implements IBetMatchBuilder {
    private static Logger log = LoggerFactory.getLogger(B2MatchBuilder.class);

    protected long startTime;
    /**
     * Keyed by event id; replaced as a whole by mergeFrom when cloneChildren is true, and by
     * reset.
     */
    protected Map<String, IBetEvent> events = new HashMap<>();
    protected String id;
    protected String league;
    protected SportType sport;
    protected Map<String, String> meta;
    protected String p1;
    protected String p2;


    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLeague(String league) {
        this.league = league;
    }

    public void setSport(SportType sport) {
        this.sport = sport;
    }

    public void setMeta(Map<String, String> meta) {
        this.meta = meta;
    }

    public void setP1(String p1) {
        this.p1 = p1;
    }

    public void setP2(String p2) {
        this.p2 = p2;
    }

    /**
     * Throws IllegalArgumentException for anything but an IB2Match; events stay as they were when
     * cloneChildren is false or the source has no events.
     */
    public void mergeFrom(IBetMatch match, boolean cloneChildren) {
        if (!(match instanceof IB2Match)) {
            throw new IllegalArgumentException("Expected IB2Match for B2MatchBuilder");
        }
        IB2Match t = (IB2Match) match;
        this.startTime = t.startTime();
        if (cloneChildren && t.events() != null) {
            // Collectors.toMap throws IllegalStateException if two source events share an id.
            this.events = t.events().stream().collect(Collectors.toMap(IBetEvent::id, Function.identity()));
        }
        this.id = t.id();
        this.league = t.league();
        this.sport = t.sportType();

        // Copied so that later puts, such as setPartition, do not write into the source match's
        // map.
        this.meta = new HashMap<>(t.meta());
        this.p1 = t.participantOne();
        this.p2 = t.participantTwo();
    }

    public B2MatchBuilder(IBetMatch t, boolean cloneChildren) {
        mergeFrom(t, cloneChildren);
    }


    @Override
    public void setPartition(final PartitionKey key){
        // Replaces the whole key list with this single key, unlike aggregateInsert, which appends.
        this.meta.put(Aggregatable.AGGREGATE_KEY,key.toString());
    }

    @Override
    public String insertChild(IBetEvent inputEvent) {
        // Stays null for a new event; for an id already present it becomes that id, telling the
        // caller the event was merged rather than added.
        String suppressMatch = null;
        IBetEvent exist = events.get(inputEvent.id());
        if (exist == null) {
            events.put(inputEvent.id(), inputEvent);
        } else {
            suppressMatch = inputEvent.id();
            IBetEventBuilder builder = BuilderProvider.getBuilder(exist);
            builder.aggregateInsert(inputEvent);
            events.put(inputEvent.id(), builder.build());
        }
        return suppressMatch;
    }

    @Override
    public void updateChild(IBetEvent updateEvent) {
        IBetEvent existing = events.get(updateEvent.id());
        if (existing == null) {
            // An update for an unknown event id is only logged; nothing is stored.
            log.error("[UpdateEvent] Cannot find eventId {} from match {} to execute update event from {}", updateEvent.id(), this.id, updateEvent.meta().get(Aggregatable.AGGREGATE_KEY));
        } else {
            IBetEventBuilder builder = BuilderProvider.getBuilder(existing);
            builder.aggregateUpdate(updateEvent);
            events.put(updateEvent.id(), builder.build());
        }
    }

    @Override
    public String deleteChild(IBetEvent inputEvent) {
        String suppressEvent = null;
        IBetEvent existing = events.get(inputEvent.id());
        if (existing == null) {
            log.error("[DeleteEvent] Cannot find eventId {} of match {} to execute delete event from {}", inputEvent.id(), this.id, inputEvent.meta().get(Aggregatable.AGGREGATE_KEY));
        } else {
            IBetEventBuilder builder = BuilderProvider.getBuilder(existing);
            // True means no partition still contributes to the event, so it is removed and null
            // returned; otherwise the rebuilt event is stored and its id returned.
            boolean isEmpty = builder.aggregateDelete(inputEvent);
            if (isEmpty) {
                events.remove(inputEvent.id());
            } else {
                suppressEvent = inputEvent.id();
                events.put(inputEvent.id(), builder.build());
            }
        }
        return suppressEvent;
    }

    @Override
    public void replaceEvent(IBetEvent event) {
        // Overwrites without merging, so any aggregate keys on the old event are lost.
        events.put(event.id(), event);

    }

    @Override
    public void aggregateInsert(IBetMatch match) {
        //add fields
        for (String s : match.meta().keySet()) {
            if (!s.equals(AGGREGATE_KEY)) {
                this.meta.put(s, match.meta().get(s));
            }
        }
        //update time if insert match
        setStartTime(match.startTime());
        String incoming = match.meta().get(AGGREGATE_KEY);
        String existing = this.meta.get(AGGREGATE_KEY);
        // The key list is combined with addKey rather than overwritten, so the match records every
        // contributing partition.
        this.meta.put(AGGREGATE_KEY, PbufToApiConverter.addKey(existing, incoming));

    }

    @Override
    public void aggregateUpdate(IBetMatch match) {
        //add fields
        for (String s : match.meta().keySet()) {
            if (!s.equals(AGGREGATE_KEY)) {
                this.meta.put(s, match.meta().get(s));
            }
        }
        // An update leaves the key list untouched, since it comes from a partition already
        // counted.
        setStartTime(match.startTime());
    }

    @Override
    public boolean aggregateDelete(IBetMatch match) {
        String incoming = match.meta().get(AGGREGATE_KEY);
        String existing = this.meta.get(AGGREGATE_KEY);
        String removed = PbufToApiConverter.removeKey(existing, incoming);
        this.meta.put(AGGREGATE_KEY, removed);
        // True when no partition key remains, which the caller can take as the match being gone.
        return removed.isEmpty();
    }

    @Override
    public IBetMatchBuilder reset(PartitionKey key) {

        String incoming = key.toString();
        String existing = this.meta.get(AGGREGATE_KEY);
        // Returns null and changes nothing when the key does not contribute to this match.
        if (!PbufToApiConverter.containsKey(existing, incoming)) {
            return null;
        }
        // The copy is built before the key list changes; it then keeps only the removed key and
        // gets its events cleared and refilled with the removed share of each event.
        B2MatchBuilder removedDataMatchBuilder = (B2MatchBuilder) BuilderProvider.getBuilder(build());
        String removed = PbufToApiConverter.removeKey(existing, incoming);
        this.meta.put(AGGREGATE_KEY, removed);

        removedDataMatchBuilder.meta.put(AGGREGATE_KEY, incoming);

        Collection<IBetEvent> eventCol = events.values();
        Map<String, IBetEvent> updatedEvents = new HashMap<>();
        removedDataMatchBuilder.events.clear();

        for (IBetEvent event : eventCol) {
            IBetEventBuilder remainingEventbuilder = BuilderProvider.getBuilder(event);
            // Splits each event by key: the removed share goes to the copy, the rest stays here
            // only if some partition still backs it.
            IBetEventBuilder removedEventBldr = remainingEventbuilder.reset(key);
            if(removedEventBldr != null && ! removedEventBldr.isEmpty()){
                removedDataMatchBuilder.insertChild(removedEventBldr.build());
            }
            if (! remainingEventbuilder.isEmpty()) {
                updatedEvents.put(event.id(), remainingEventbuilder.build());
            }
            else {
                updatedEvents.remove(event.id());
            }
        }
        // Events whose remainder was empty are left out of the new map, so they disappear from
        // this match.
        this.events = updatedEvents;
        return removedDataMatchBuilder;
    }

    @Override
    public boolean isEmpty() {
        String existing = this.meta.get(AGGREGATE_KEY);
        // Emptiness depends only on the key list, not on how many events remain.
        if (existing == null || existing.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public int size() {
        // Counts events, which can be non-zero even when isEmpty is true.
        return events.size();
    }

}
