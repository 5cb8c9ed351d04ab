/*
 * Filters a stream of sports-feed delta messages against a cache of which matches and events have
 * already been emitted under which partition keys, and turns each incoming message into the
 * messages that should be forwarded. update routes each message by its class to one handler. Each
 * handler keeps only what the cache logic accepts, rebuilds matches from the full before or after
 * snapshot with a partition key attached, updates cacheTracker, and returns zero or more new
 * DeltaOutgoingImpl messages. Inserts go out parent first (match before event, event before odds)
 * and deletes go out child first (events before the match they emptied). cacheTracker is the only
 * mutable state and all handlers share it, so each call's output depends on the cache left by
 * earlier calls. Most handlers work on the first key of the delta's partition set and so need a
 * delta with at least one partition.
 */
package almerix.lib.sports.dispatch.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.codec.ResetMessageClass;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.DeltaOutgoingImpl;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.filter.FilterableIndexSnapshot;
import almerix.lib.sports.filter.FilterableOutgoing;
import almerix.lib.sports.mutable.BuilderProvider;
import almerix.lib.sports.mutable.IBetEventBuilder;
import almerix.lib.sports.mutable.IBetMatchBuilder;
import almerix.lib.sports.mutable.IIndexedSnapshotBuilder;
import almerix.model.filter.FilterableMatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterProcessor {

    private static Logger log = LoggerFactory.getLogger(FilterProcessor.class);
    /**
     * For each match and event, records the partition keys it has been emitted under. It is
     * created fresh with each processor and is read and changed by the handlers below and by
     * cacheAll, reset and handleReset.
     */
    protected CacheTracker cacheTracker;
    /**
     * Supplies the message classes that update compares against and that label every message the
     * handlers build.
     */
    private SportsFeedMessageGroup grp;
    /**
     * Holds the cache tests and edits that take cacheTracker as an argument, including the
     * partition-free and partition-aware overloads of hasMatchCache and hasEventCache.
     */
    private CacheTrackingLogic cacheTrackerProcessorLogic;

    public FilterProcessor(SportsFeedMessageGroup grp,
                            CacheTrackingLogic ct) {
        this.cacheTracker = new CacheTracker();
        this.grp = grp;
        this.cacheTrackerProcessorLogic = ct;
    }

    /**
     * Seeds the cache from a whole snapshot without emitting anything. Matches are recorded before
     * events, the same parent-first order the insert handlers keep.
     */
    public void cacheAll(IndexedSnapshot snapshot){
        cacheTracker.insertMatchToCache(snapshot);
        cacheTracker.insertEventToCache(snapshot);
    }

    /**
     * Drops every cached entry across all partitions, whereas a reset-class message clears a
     * single partition through handleReset.
     */
    public void reset() {
        cacheTracker.cleanUp();
    }

    /**
     * Returns the messages to forward for one incoming message, possibly none. The reset test is
     * by type and runs before the format comparisons, so a reset message is never compared with a
     * data class. After that, the first class whose format matches decides the handler.
     */
    public List<Outgoing> update(FilterableOutgoing outgoing) {
        IMessageClass<?> cls = outgoing.msgType();
        if (cls instanceof ResetMessageClass) {
            return handleReset(outgoing);
        }
        if (cls.isSameFormat(grp.DATA_INSERT_MATCH)) {
            return handleInsertMatch(outgoing);
        }
        if (cls.isSameFormat(grp.DATA_UPDATE_MATCH)) {
            return handleUpdateMatch(outgoing);
        }
        if (cls.isSameFormat(grp.DATA_DELETE_MATCH)) {
            return handleDeleteMatch(outgoing);
        }
        if (cls.isSameFormat(grp.DATA_INSERT_EVENT)) {
            return handleInsertEvent(outgoing);
        }
        if (cls.isSameFormat(grp.DATA_UPDATE_EVENT)) {
            return handleUpdateEvent(outgoing);
        }
        if (cls.isSameFormat(grp.DATA_DELETE_EVENT)) {
            return handleDeleteEvent(outgoing);
        }
        if (cls.isSameFormat(grp.DATA_INSERT_ODD)) {
            return handleInsertOdd(outgoing);
        }
        if (cls.isSameFormat(grp.DATA_UPDATE_ODD)) {
            return handleUpdateOdd(outgoing);
        }
        if (cls.isSameFormat(grp.DATA_DELETE_ODD)) {
            return handleDeleteOdd(outgoing);
        }
        if (cls.isSameFormat(grp.ADMIN_REFRESH)) {
            return handleRefresh(outgoing);
        }
        // TTL removals and restores are forwarded as they are and leave the cache unchanged.
        if (cls.isSameFormat(grp.TTL_REMOVE)) {
            return Arrays.asList(outgoing);
        }
        if (cls.isSameFormat(grp.TTL_RESTORE)) {
            return Arrays.asList(outgoing);
        }

        // Any other class is passed through with a warning rather than dropped.
        log.warn("Received unexpected message {}. Returning as it is", cls);
        return Arrays.asList(outgoing);
    }

    private List<Outgoing> handleReset(FilterableOutgoing outGoing) {
        // Only the first partition of the delta is cleared. A delta with no partitions makes
        // next() throw NoSuchElementException.
        PartitionKey key = outGoing.delta().getPartitions().iterator().next();
        cacheTracker.clearPartition(key);
        // The reset message itself is still forwarded once its partition is cleared.
        return Arrays.asList(outGoing);
    }

    /**
     * Replaces a refresh with one that names only the partitions this processor has cached, or
     * with nothing.
     */
    private List<Outgoing> handleRefresh(FilterableOutgoing outGoing) {
        try {
            // The rebuilt refresh carries no matches and only marks partitions. Example: a refresh
            // for partitions A and B where only A is cached yields a refresh marking A alone.
            IIndexedSnapshotBuilder refreshBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);
            outGoing.delta().getPartitions().forEach(key -> {
                if(cacheTracker.containsPartition(key)) {
                    refreshBuilder.markPartitionAsUpdated(key);
                }
            });
            IndexedSnapshot output = refreshBuilder.build();
            // When none of the requested partitions is cached, the refresh is suppressed entirely.
            if(output.getPartitions().isEmpty()) {
                return Arrays.asList();
            }

            DeltaOutgoing refreshMessage = new DeltaOutgoingImpl(grp.ADMIN_REFRESH, outGoing.after(), outGoing.before(),
                    output);
            return Arrays.asList(refreshMessage);
        } catch (Exception e) {
            log.error("error while processing refresh message", e);
            return Arrays.asList();
        }
    }

    /**
     * Forwards the delta's matches that the cache logic accepts by id, then records them so later
     * event and odd handlers find them cached.
     */
    private List<Outgoing> handleInsertMatch(FilterableOutgoing outGoing) {
        IIndexedSnapshotBuilder matchSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);
        IndexedSnapshot insertMatchSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;

        List<Outgoing> messages = new ArrayList<>();
        FilterableIndexSnapshot delta = (FilterableIndexSnapshot)outGoing.delta();
        boolean passed = false;

        for (IBetMatch match : delta.matches()) {
            // This two-argument check takes no partition; the partition-aware overload is used
            // wherever a key has been picked from the delta.
            if (cacheTrackerProcessorLogic.hasMatchCache(cacheTracker, match.id())) {
                passed = true;
                matchSsBuilder.insertChild(match);
            }
        }

        // If no match passes, nothing is emitted and the cache is untouched.
        if (passed) {
            // Partitions are copied from the delta before build so that the outgoing snapshot
            // names them.
            markPartition(delta, matchSsBuilder);
            insertMatchSs = matchSsBuilder.build();
            cacheTracker.insertMatchToCache(insertMatchSs);
            DeltaOutgoing insertMatchMessage = new DeltaOutgoingImpl(grp.DATA_INSERT_MATCH, outGoing.after(), outGoing.before(),
                    insertMatchSs);
            messages.add(insertMatchMessage);
        }

        return messages;
    }

    /**
     * Forwards accepted events of accepted matches. If a match carrying such events is not yet
     * cached under the delta's first partition, a match insert is emitted ahead of the event
     * insert.
     */
    private List<Outgoing> handleInsertEvent(FilterableOutgoing outGoing) {
        IIndexedSnapshotBuilder insertEventSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);
        IIndexedSnapshotBuilder insertMatchSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);

        List<Outgoing> messages = new ArrayList<>();
        FilterableIndexSnapshot delta = (FilterableIndexSnapshot)outGoing.delta();

        // This key is attached to every rebuilt match and used for the per-partition cache checks
        // below.
        PartitionKey key = delta.getPartitions().iterator().next();
        boolean passed = false;
        for (IBetMatch match : delta.matches()) {
            // The match shell comes from the original message's after snapshot, its full state
            // after the change, while the events come from the filtered delta.
            IBetMatch fullMatch = outGoing.getOriginal().after().match(match.id());
            IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(fullMatch, false);
            // passed records whether any event survived across all matches; a match that is
            // accepted but has no accepted events sets nothing.
            if (cacheTrackerProcessorLogic.hasMatchCache(cacheTracker,match.id())) {
                for(IBetEvent event : match.events()) {
                    if(cacheTrackerProcessorLogic.hasEventCache(cacheTracker, match.id(), event.id())) {
                        matchBuilder.insertChild(event);
                        passed = true;
                    }
                }
                matchBuilder = cacheTrackerProcessorLogic.setPartitionKey(matchBuilder, key);
                // A builder that gained nothing stays at size zero and is left out, so the event
                // snapshot holds only matches that received events.
                if (matchBuilder.size() > 0)
                    insertEventSsBuilder.insertChild(matchBuilder.build());
            }
        }

        if (passed) {
            markPartition(delta, insertEventSsBuilder);
            IndexedSnapshot insertEventSs = insertEventSsBuilder.build();

            for(IBetMatch match : insertEventSs.matches()) {
                // A match with events to insert that is not yet cached under this key needs its
                // own insert, so a copy tagged with the key is queued for DATA_INSERT_MATCH.
                if(!cacheTrackerProcessorLogic.hasMatchCache(cacheTracker, match.id(), key)) {
                    IBetMatchBuilder builder = BuilderProvider.getBuilder(match, false);
                    builder = cacheTrackerProcessorLogic.setPartitionKey(builder, key);
                    IBetMatch newMatch = builder.build();
                    insertMatchSsBuilder.insertChild(newMatch);
                }
            }

            insertMatchSsBuilder = cacheTrackerProcessorLogic.markPartitionKey(insertMatchSsBuilder, key);
            IndexedSnapshot newMatches = insertMatchSsBuilder.build();
            if(newMatches.matches().size() > 0){
                // The match insert is cached and appended before the event insert, so consumers
                // receive the parent before its events.
                cacheTracker.insertMatchToCache(newMatches);
                DeltaOutgoing insertMatchMessage = new DeltaOutgoingImpl(this.grp.DATA_INSERT_MATCH,
                        outGoing.after(), outGoing.before(), newMatches);
                messages.add(insertMatchMessage);
            }

            // Events are cached only after any new matches, keeping the parent-first order in the
            // cache as well.
            cacheTracker.insertEventToCache(insertEventSs);

            DeltaOutgoing insertEventMessage = new DeltaOutgoingImpl(this.grp.DATA_INSERT_EVENT,
                    outGoing.after(), outGoing.before(), insertEventSs);
            messages.add(insertEventMessage);
        }
        return messages;
    }

    private List<Outgoing> handleUpdateOdd(FilterableOutgoing outGoing) {
        // Odd updates get no cache test; they are only stripped of events without records and
        // matches without events.
        return filterEmptyOdds(this.grp.DATA_UPDATE_ODD, outGoing);
    }

    /**
     * Wraps the pruned delta in a new message of the given class. Returns an empty list when
     * pruning leaves no match.
     */
    private List<Outgoing> filterEmptyOdds(IMessageClass<?> msgType, FilterableOutgoing outGoing) {
        IndexedSnapshot filteredDelta = filterEmptyOdds(outGoing.delta());
        if(filteredDelta.matches().isEmpty()) {
            return Arrays.asList();
        }

        DeltaOutgoing oddMessage = new DeltaOutgoingImpl(msgType, outGoing.after(), outGoing.before(),
                filteredDelta);
        return Arrays.asList(oddMessage);
    }

    /**
     * Rebuilds the snapshot, keeping only events that end up with records and matches that end up
     * with such events. The partitions marked as updated are derived from the records themselves
     * (source, odd type, sport), not copied from the input's marks.
     */
    private IndexedSnapshot filterEmptyOdds(IndexedSnapshot input) {
        IIndexedSnapshotBuilder snapshotBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);
        Set<PartitionKey> partitions = new HashSet<PartitionKey>();

        for(IBetMatch match : input.matches()) {
            IBetMatchBuilder matchBuilder =  BuilderProvider.getBuilder(match, false);

            for(IBetEvent event : match.events()) {
                IBetEventBuilder eventBuilder = BuilderProvider.getBuilder(event, false);

                for(IBetRecord record : event.records()) {
                    eventBuilder.insertChild(record);
                    // Example: in a football match, records from source S with odd types T1 and T2
                    // add the keys (S,T1,football) and (S,T2,football). Repeats collapse in the
                    // set.
                    partitions.add(new PartitionKey(record.source(), record.oddType(), match.sportType()));
                }

                IBetEvent eventAfterFiltering = eventBuilder.build();
                // An event left without records is dropped, and a match left without events is
                // dropped below.
                if(!eventAfterFiltering.records().isEmpty()) {
                    matchBuilder.insertChild(eventAfterFiltering);
                }
            }

            IBetMatch matchAfterFiltering = matchBuilder.build();
            if(!matchAfterFiltering.events().isEmpty()) {
                snapshotBuilder.insertChild(matchAfterFiltering);
            }

        }

        // Marking happens once after all matches are inserted, so each key is marked once however
        // many records produced it.
        partitions.forEach(key -> {
            snapshotBuilder.markPartitionAsUpdated(key);
        });

        return snapshotBuilder.build();
    }

    /**
     * Forwards updates for matches the cache logic accepts. Each match is replaced by the full
     * post-change match, tagged with the delta's first partition.
     */
    private List<Outgoing> handleUpdateMatch(FilterableOutgoing outGoing) {
        List<Outgoing> messages = new ArrayList<>();
        FilterableIndexSnapshot delta = (FilterableIndexSnapshot)outGoing.delta();
        IIndexedSnapshotBuilder updateMatchSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);
        IndexedSnapshot updateMatchSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;

        PartitionKey key = delta.getPartitions().iterator().next();

        for (IBetMatch match : delta.matches()) {
            if (cacheTrackerProcessorLogic.hasMatchCache(cacheTracker, match.id())) {
                // The whole match from the original after snapshot is sent, not just the changed
                // fields found in the delta.
                IBetMatch fullMatch = outGoing.getOriginal().after().match(match.id());
                IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(fullMatch, false);

                matchBuilder = cacheTrackerProcessorLogic.setPartitionKey(matchBuilder, key);

                updateMatchSsBuilder.insertChild(matchBuilder.build());
            }
        }

        // Partitions are marked even when no match passed, but the check below still suppresses an
        // empty result.
        markPartition(delta, updateMatchSsBuilder);

        updateMatchSs = updateMatchSsBuilder.build();

        if (updateMatchSs.matches().size() > 0) {
            // This message is built without before and after snapshots, unlike the other outputs,
            // and the cache is left unchanged.
            DeltaOutgoing updateMatchMessage = new DeltaOutgoingImpl(this.grp.DATA_UPDATE_MATCH,
                    updateMatchSs);
            messages.add(updateMatchMessage);
        }

        return messages;
    }

    /**
     * Forwards updates to events that are cached under accepted matches. If such a match is not
     * cached under the delta's first partition, a match insert is emitted first.
     */
    private List<Outgoing> handleUpdateEvent(FilterableOutgoing outGoing) {
        List<Outgoing> messages = new ArrayList<>();
        FilterableIndexSnapshot delta = (FilterableIndexSnapshot)outGoing.delta();
        IIndexedSnapshotBuilder updateEventSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);
        IIndexedSnapshotBuilder insertMatchSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);

        PartitionKey key = delta.getPartitions().iterator().next();

        for (IBetMatch match : delta.matches()) {
            // Unlike the insert handlers, the match shell here comes from this message's own after
            // snapshot, not from the original message's.
            IBetMatch fullMatch = outGoing.after().match(match.id());
            IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(fullMatch, false);

            if (cacheTrackerProcessorLogic.hasMatchCache(cacheTracker, match.id())) {

                for(IBetEvent event : match.events())
                {
                    // Only events the cache logic already knows are forwarded as updates; unknown
                    // events are skipped rather than inserted.
                    if(cacheTrackerProcessorLogic.hasEventCache(cacheTracker, match.id(), event.id())) {
                        matchBuilder.insertChild(event);
                    }
                }

                IBetMatch matchWithUpdatedEvents = matchBuilder.build();
                // A match left with no known events is dropped.
                if(matchWithUpdatedEvents.events().size() > 0)
                    updateEventSsBuilder.insertChild(matchWithUpdatedEvents);
            }
        }

        markPartition(delta, updateEventSsBuilder);

        IndexedSnapshot updateEventSs = updateEventSsBuilder.build();
        for(IBetMatch match : updateEventSs.matches()) {
            // The match insert is built from the matches that actually carry forwarded event
            // updates, so the insert reaches consumers ahead of those updates.
            if(!cacheTrackerProcessorLogic.hasMatchCache(cacheTracker, match.id(), key)){
                IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(match, false);
                matchBuilder = cacheTrackerProcessorLogic.setPartitionKey(matchBuilder, key);
                IBetMatch newMatch = matchBuilder.build();
                insertMatchSsBuilder.insertChild(newMatch);
            }
        }

        // All of the delta's partitions are marked here, whereas handleInsertEvent marks only the
        // first key on its match insert.
        markPartition(delta, insertMatchSsBuilder);

        IndexedSnapshot newMatches = insertMatchSsBuilder.build();
        if(newMatches.matches().size() > 0) {
            // The new matches are cached before the messages are returned, so the next call treats
            // them as known.
            cacheTracker.insertMatchToCache(newMatches);

            DeltaOutgoing insertMatchMessage = new DeltaOutgoingImpl(grp.DATA_INSERT_MATCH,
                    outGoing.after(), outGoing.before(), newMatches);
            messages.add(insertMatchMessage);
        }

        if(updateEventSs.matches().size() > 0) {
            // The event update follows any match insert in the returned list.
            DeltaOutgoing updateEventMessage = new DeltaOutgoingImpl(grp.DATA_UPDATE_EVENT,
                    outGoing.after(), outGoing.before(), updateEventSs);
            messages.add(updateEventMessage);
        }
        return messages;
    }

    /**
     * New odds can make events and matches appear in a partition, and filtered-out events or
     * matches disappear from it. For the delta's first partition, this handler builds up to four
     * snapshots: match inserts, event inserts, event deletes and match deletes. It emits them
     * around the pruned odds message.
     */
    private List<Outgoing> handleInsertOdd(FilterableOutgoing outGoing) {
        IIndexedSnapshotBuilder insertMatchSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);
        IIndexedSnapshotBuilder insertEventSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);
        IIndexedSnapshotBuilder deleteEventSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);
        IIndexedSnapshotBuilder deleteMatchSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);
        List<Outgoing> messages = new ArrayList<>();

        FilterableIndexSnapshot delta = (FilterableIndexSnapshot)outGoing.delta();
        PartitionKey key = delta.getPartitions().iterator().next();

        for (IBetMatch match : delta.matches()) {
            IBetMatch fullMatch = outGoing.getOriginal().after().match(match.id());
            IBetMatchBuilder insertMatchBuilder = BuilderProvider.getBuilder(fullMatch, false);
            // Both builders start from the same full match. One becomes the match insert; the
            // other collects only the events to insert.
            IBetMatchBuilder insertEventBuilder = BuilderProvider.getBuilder(fullMatch, false);

            insertMatchBuilder = cacheTrackerProcessorLogic.setPartitionKey(insertMatchBuilder, key);
            insertEventBuilder = cacheTrackerProcessorLogic.setPartitionKey(insertEventBuilder, key);

            boolean toInsertMatch = false;

            // For a match not yet cached under the key, each delta event with records is inserted
            // with its full state and the delta's records. The match is also registered under each
            // record's own partition.
            if (!cacheTrackerProcessorLogic.hasMatchCache(cacheTracker, match.id(), key)) {
                for (IBetEvent event : match.events()) {
                    if(!event.records().isEmpty()) {
                        IBetEventBuilder eventBuilder = BuilderProvider.getBuilder(fullMatch.event(event.id()), false);
                        // Event states are copied from the full event explicitly, and then only
                        // the delta's records are added as children.
                        fullMatch.event(event.id()).eventStates().forEach(es -> eventBuilder.addState(es));

                        event.records().forEach(r -> {
                            eventBuilder.insertChild(r);
                            PartitionKey pKey = new PartitionKey(r.source(), r.oddType(), match.sportType());
                            // Example: a record with source S and odd type T in a tennis match
                            // registers the match id under (S,T,tennis). That key can differ from
                            // the one taken from the delta.
                            cacheTrackerProcessorLogic.insertIntoMatchCache(r.matchId(), cacheTracker, pKey);
                        });

                        insertEventBuilder.insertChild(eventBuilder.build());
                        toInsertMatch = true;
                    }
                }
            } else {
                // For a match already cached under the key, only events new to this partition are
                // inserted, and the match gets no insert.
                for(IBetEvent event : match.events()) {
                    //when adding partition to an event that already exists, ensure that odd does not have empty records.
                    if(!cacheTrackerProcessorLogic.hasEventCache(cacheTracker, match.id(), event.id(), key)
                                && !event.records().isEmpty()) {
                        IBetEvent fullEvent = cacheTrackerProcessorLogic.getEventWithPartitionKey(fullMatch, event.id(), key);
                        insertEventBuilder.insertChild(fullEvent);
                    }
                }
            }

            // A match insert is queued only if at least one of its events had records.
            if (toInsertMatch) {
                IBetMatch matchToInsert = insertMatchBuilder.build();
                insertMatchSsBuilder.insertChild(matchToInsert);
            }

            // The event insert is independent of toInsertMatch: an already cached match can still
            // contribute events new to this partition.
            if (insertEventBuilder.size() > 0) {
                IBetMatch matchContainingEventsToInsert = insertEventBuilder.build();
                insertEventSsBuilder.insertChild(matchContainingEventsToInsert);
            }

            //delete events
            FilterableMatch<?> filterableMatch = (FilterableMatch<?>) match;

            IBetMatchBuilder deleteEventBuilder = BuilderProvider.getBuilder(fullMatch, false);
            for (IBetEvent event : filterableMatch.unEvents()) {
                if (cacheTrackerProcessorLogic.hasEventCache(cacheTracker, match.id(), event.id(), key)) {
                    IBetEvent fullEvent = cacheTrackerProcessorLogic.getEventWithPartitionKey(fullMatch, event.id(), key);
                    deleteEventBuilder.insertChild(fullEvent);

                    cacheTracker.deleteEventFromCache(match.id(), event.id(), key);
                }
            }

            deleteEventBuilder = cacheTrackerProcessorLogic.setPartitionKey(deleteEventBuilder, key);
            IBetMatch eventsToDelete = deleteEventBuilder.build();
            if (eventsToDelete.events().size() > 0) {
                deleteEventSsBuilder.insertChild(eventsToDelete );

                // When no cached event remains for the match, the match is also deleted under the
                // key, and this check runs only if some event was deleted in this pass.
                if (cacheTracker.isEventEmpty(match.id())) {
                    IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(fullMatch, false);
                    matchBuilder = cacheTrackerProcessorLogic.setPartitionKey(matchBuilder, key);
                    deleteMatchSsBuilder.insertChild(matchBuilder.build());
                    cacheTracker.deleteMatchFromCache(match.id(), key);
                }
            }


        }

        // unMatches are whole matches the filter rejected. A cached one is queued for deletion and
        // removed from the cache under the key.
        for (IBetMatch match : delta.unMatches()) {
            IBetMatch fullMatch = outGoing.getOriginal().after().match(match.id());
            if (cacheTrackerProcessorLogic.hasMatchCache(cacheTracker, match.id())) {

                IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(fullMatch, false);
                matchBuilder = cacheTrackerProcessorLogic.setPartitionKey(matchBuilder, key);

                deleteMatchSsBuilder.insertChild(matchBuilder.build());

                cacheTracker.deleteMatchFromCache(match.id(), key);
            }
        }
        // Each snapshot is marked with the first key together with that key's value from the
        // delta's partition map.
        insertMatchSsBuilder = cacheTrackerProcessorLogic.markPartitionKey(insertMatchSsBuilder, key, delta.getPartitionMap().get(key));
        insertEventSsBuilder = cacheTrackerProcessorLogic.markPartitionKey(insertEventSsBuilder, key, delta.getPartitionMap().get(key));
        deleteMatchSsBuilder = cacheTrackerProcessorLogic.markPartitionKey(deleteMatchSsBuilder, key, delta.getPartitionMap().get(key));
        deleteEventSsBuilder = cacheTrackerProcessorLogic.markPartitionKey(deleteEventSsBuilder, key, delta.getPartitionMap().get(key));


        IndexedSnapshot insertMatchSs = insertMatchSsBuilder.build();
        IndexedSnapshot insertEventSs = insertEventSsBuilder.build();
        IndexedSnapshot deleteMatchSs = deleteMatchSsBuilder.build();
        IndexedSnapshot deleteEventSs = deleteEventSsBuilder.build();

        // Output order is match inserts, event inserts, odds, event deletes, then match deletes,
        // and the cache is updated together with each.
        if (insertMatchSs.matches().size() > 0){
            cacheTracker.insertMatchToCache(insertMatchSs);
            DeltaOutgoing insertMatchMessage = new DeltaOutgoingImpl(this.grp.DATA_INSERT_MATCH,
                    outGoing.after(), outGoing.before(), insertMatchSs);
            messages.add(insertMatchMessage);
        }

        if (insertEventSs.matches().size() > 0) {
            cacheTracker.insertEventToCache(insertEventSs);

            DeltaOutgoing insertEventMessage = new DeltaOutgoingImpl(this.grp.DATA_INSERT_EVENT,
                    outGoing.after(), outGoing.before(), insertEventSs);
            messages.add(insertEventMessage);
        }

        // The odds message is pruned from the whole delta, not taken from the snapshots built
        // above.
        List<Outgoing> insertOddMessages = filterEmptyOdds(this.grp.DATA_INSERT_ODD, outGoing);
        messages.addAll(insertOddMessages);

        if (deleteEventSs.matches().size() > 0) {
            cacheTracker.deleteEventFromCache(deleteEventSs);

            DeltaOutgoing deleteEventMessage = new DeltaOutgoingImpl(this.grp.DATA_DELETE_EVENT,
                    outGoing.after(), outGoing.before(), deleteEventSs);
            messages.add(deleteEventMessage);
        }

        if (deleteMatchSs.matches().size() > 0) {
            cacheTrackerProcessorLogic.deleteFromMatchCache(deleteMatchSs, cacheTracker);

            DeltaOutgoing deleteMatchMessage = new DeltaOutgoingImpl(this.grp.DATA_DELETE_MATCH,
                    outGoing.after(), outGoing.before(), deleteMatchSs);
            messages.add(deleteMatchMessage);
        }
        return messages;
    }

    /**
     * Groups the match's events that are cached under key by every partition each event is cached
     * under, and returns one match builder per partition. With checkNoRecords false, each event is
     * inserted in that partition's form; with true, only events without records are inserted, as
     * given. Example: event E cached under K1 and K2 with checkNoRecords false gives builders for
     * K1 and K2, each holding E. With true and E still holding records, E adds nothing.
     */
    private Map<PartitionKey, IBetMatchBuilder> generateDeleteEvents(IBetMatch match, PartitionKey key, boolean checkNoRecords) {
        Map<PartitionKey, IBetMatchBuilder> matches = new HashMap<>();
        for (IBetEvent event : match.events()) {

            if(cacheTrackerProcessorLogic.hasEventCache(cacheTracker, match.id(), event.id(),key)) {
                Collection<PartitionKey> keys = cacheTracker.getEventKeys(match.id(), event.id());
                keys.forEach(p -> {
                    // The skip happens before computeIfAbsent, so a partition gets a builder only
                    // when an event is actually added to it.
                    if (checkNoRecords && !event.records().isEmpty()) return;
                    IBetMatchBuilder matchBuilder = matches.computeIfAbsent(p, dummy -> BuilderProvider.getBuilder(match, false));
                    if(!checkNoRecords) {
                        IBetEvent currEvent = cacheTrackerProcessorLogic.getEventWithPartitionKey(match, event.id(),p);
                        matchBuilder.insertChild(currEvent);
                    } else if(event.records().isEmpty()) {
                        matchBuilder.insertChild(event);
                    }
                });
            }
        }
        return matches;
    }


    /**
     * Forwards deletions of matches cached under the delta's first partition and removes them from
     * the cache.
     */
    private List<Outgoing> handleDeleteMatch(FilterableOutgoing outGoing) {
        IIndexedSnapshotBuilder deleteMatchSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);
        List<Outgoing> messages = new ArrayList<Outgoing>();

        FilterableIndexSnapshot delta = (FilterableIndexSnapshot) outGoing.delta();
        PartitionKey key = delta.getPartitions().iterator().next();

        for (IBetMatch match : delta.matches()) {
            if (cacheTrackerProcessorLogic.hasMatchCache(cacheTracker, match.id(), key)) {
                // The deleted match is taken from the original before snapshot, its last state
                // prior to the deletion.
                IBetMatch fullMatch = outGoing.getOriginal().before().match(match.id());
                IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(fullMatch, false);
                matchBuilder = cacheTrackerProcessorLogic.setPartitionKey(matchBuilder, key);
                deleteMatchSsBuilder.insertChild(matchBuilder.build());
            }
        }

        deleteMatchSsBuilder =  cacheTrackerProcessorLogic.markPartitionKey(deleteMatchSsBuilder, key);
        IndexedSnapshot deletedMatches = deleteMatchSsBuilder.build();

        // When nothing passed, the cache is left as it was and no message is produced.
        if(deletedMatches.matches().size() > 0) {
            cacheTrackerProcessorLogic.deleteFromMatchCache(deletedMatches, cacheTracker);
            DeltaOutgoing deleteMatchMessage = new DeltaOutgoingImpl(this.grp.DATA_DELETE_MATCH,
                    outGoing.after(), outGoing.before(), deletedMatches);
            messages.add(deleteMatchMessage);
        }
        return messages;
    }

    /**
     * Forwards deletions of events cached under the delta's first partition. It then deletes any
     * of those matches that the event deletions left with no cached events.
     */
    private List<Outgoing> handleDeleteEvent(FilterableOutgoing outGoing) {
        IIndexedSnapshotBuilder deleteEventSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);
        IIndexedSnapshotBuilder deleteMatchSsBuilder = BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT);

        List<Outgoing> messages = new ArrayList<>();
        FilterableIndexSnapshot delta = (FilterableIndexSnapshot) outGoing.delta();
        PartitionKey key = delta.getPartitions().iterator().next();

        for(IBetMatch deltaMatch : delta.matches()) {
            String matchId = deltaMatch.id();

            if(cacheTrackerProcessorLogic.hasMatchCache(cacheTracker, matchId, key)) {
                // Events are read from the before snapshot as well, since they are absent after
                // the deletion.
                IBetMatch fullMatch = outGoing.getOriginal().before().match(deltaMatch.id());
                IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(fullMatch, false);

                for (IBetEvent deltaEvent : deltaMatch.events()) {
                    String eventId = deltaEvent.id();

                    // Only events cached under this key are deleted; the event is sent in this
                    // partition's form.
                    if(cacheTrackerProcessorLogic.hasEventCache(cacheTracker, matchId, eventId, key)) {
                        IBetEvent eventToDelete = cacheTrackerProcessorLogic.getEventWithPartitionKey(fullMatch, eventId, key);
                        matchBuilder.insertChild(eventToDelete);
                    }
                }

                matchBuilder = cacheTrackerProcessorLogic.setPartitionKey(matchBuilder, key);
                IBetMatch matchWithDeletedEvents = matchBuilder.build();

                if(matchWithDeletedEvents.events().size() > 0) {
                    deleteEventSsBuilder.insertChild(matchWithDeletedEvents);
                }
            }
        }
        deleteEventSsBuilder =  cacheTrackerProcessorLogic.markPartitionKey(deleteEventSsBuilder, key);
        IndexedSnapshot deletedEvents = deleteEventSsBuilder.build();

        if (deletedEvents.matches().size() > 0) {
            // The cache is updated before the emptiness checks below, so a match whose last cached
            // events were just removed is found empty.
            cacheTracker.deleteEventFromCache(deletedEvents);
            DeltaOutgoing deleteEventMessage = new DeltaOutgoingImpl(this.grp.DATA_DELETE_EVENT,
                    outGoing.after(), outGoing.before(), deletedEvents);
            messages.add(deleteEventMessage);

            // Matches are considered for deletion only when some event delete was emitted.
            for (IBetMatch match : delta.matches()) {
                if(cacheTrackerProcessorLogic.hasMatchCache(cacheTracker, match.id(),key)
                        && cacheTracker.isEventEmpty(match.id())) {

                    IBetMatch fullMatch = outGoing.getOriginal().before().match(match.id());
                    IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(fullMatch, false);

                    matchBuilder = cacheTrackerProcessorLogic.setPartitionKey(matchBuilder, key);
                    deleteMatchSsBuilder.insertChild(matchBuilder.build());
                }
            }

            deleteMatchSsBuilder = cacheTrackerProcessorLogic.markPartitionKey(deleteMatchSsBuilder, key);
            // Matches found empty are removed from the cache and sent after the event delete that
            // emptied them.
            IndexedSnapshot deletedMatches = deleteMatchSsBuilder.build();
            if (deletedMatches.matches().size() > 0) {
                cacheTrackerProcessorLogic.deleteFromMatchCache(deletedMatches, cacheTracker);
                DeltaOutgoing deleteMatchMessage = new DeltaOutgoingImpl(this.grp.DATA_DELETE_MATCH,
                        outGoing.after(), outGoing.before(), deletedMatches);
                messages.add(deleteMatchMessage);
            }
        }
        return messages;
    }

    /**
     * Forwards the pruned odd deletions. It then emits event deletes, grouped per partition, for
     * events that lost their odds, and match deletes for matches left with no cached events.
     */
    private List<Outgoing> handleDeleteOdd(FilterableOutgoing outGoing) {
        FilterableIndexSnapshot delta = (FilterableIndexSnapshot) outGoing.delta();
        List<Outgoing> messages = new ArrayList<>();
        // The pruned odd delete goes first, ahead of any event or match delete it causes.
        List<Outgoing> deleteOddMessages = filterEmptyOdds(this.grp.DATA_DELETE_ODD, outGoing);
        messages.addAll(deleteOddMessages);

        PartitionKey key = delta.getPartitions().stream().iterator().next();
        Map<PartitionKey, IIndexedSnapshotBuilder> deleteEventSS = new HashMap<>();

        for (IBetMatch match : delta.matches()) {
            IBetMatch afterMatch = outGoing.after().match(match.id());
            // Only matches cached under the delta's first partition are examined, but deletes may
            // go out for other partitions the events are cached under.
            if(cacheTrackerProcessorLogic.hasMatchCache(cacheTracker, match.id(), key)) {
                Map<PartitionKey, IBetMatchBuilder> matchWithDeletedEvents = null;
                if(afterMatch != null) {
                    /**
                     * Handle the case when the delta to be processed still has events but one of the partitions
                     * have run out of odds and need to publish a delete event
                     */
                    if(afterMatch.events().size() == 0) {
                        // The match still exists but has no events after the change, so every
                        // cached event is deleted in each of its partitions, using the before
                        // state.
                        IBetMatch beforeMatch = outGoing.before().match(match.id());
                        matchWithDeletedEvents = generateDeleteEvents(beforeMatch, key,false);
                    } else {
                        // Events remain, so checkNoRecords true limits deletion to events left
                        // with no records.
                        matchWithDeletedEvents = generateDeleteEvents(afterMatch, key,true);
                    }

               } else {
                    // The match is absent after the change, so all its cached events are deleted
                    // from the before state.
                    IBetMatch fullBeforeMatch = outGoing.before().match(match.id());
                    matchWithDeletedEvents = generateDeleteEvents(fullBeforeMatch, key,false);
                }

                // Builders are merged per partition across all matches, giving one event-delete
                // snapshot per partition.
                matchWithDeletedEvents.forEach((partKey, matchWithDeletedEvt) -> {
                    IIndexedSnapshotBuilder ss = deleteEventSS.computeIfAbsent(partKey,
                            dummy -> BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT));
                    ss.insertChild(matchWithDeletedEvt.build());
                });
            }
        }

        // HashMap iteration gives no fixed order between partitions. Each snapshot is marked with
        // its own partition and removed from the cache before it is emitted.
        deleteEventSS.forEach((eventPart, deleteEventSsBuilder) -> {
            deleteEventSsBuilder.markPartitionAsUpdated(eventPart);
            IndexedSnapshot deletedEvents = deleteEventSsBuilder.build();

            cacheTracker.deleteEventFromCache(deletedEvents);
            DeltaOutgoing deleteEventMessage = new DeltaOutgoingImpl(this.grp.DATA_DELETE_EVENT,
                    outGoing.after(), outGoing.before(), deletedEvents);
            messages.add(deleteEventMessage);
        });

        Map<PartitionKey, IIndexedSnapshotBuilder> deleteMatchSS = new HashMap<>();
        // This loop runs after the event deletions reached the cache, so isEventEmpty reflects
        // them.
        for (IBetMatch match : delta.matches()) {
            IBetMatch fullMatch =outGoing.getOriginal().before().match(match.id());
            if(cacheTrackerProcessorLogic.hasMatchCache(cacheTracker, match.id(), key)
                    && cacheTracker.isEventEmpty(match.id())) {

                // The keys are read before the match is removed from the cache, giving one delete
                // per partition the match is cached under. The match is inserted into each without
                // a partition key set.
                Collection<PartitionKey> matchKeys = cacheTracker.getMatchKeys(match.id());
                matchKeys.forEach(matchKey -> {
                    IIndexedSnapshotBuilder deleteMatchSsBuilder = deleteMatchSS.computeIfAbsent(matchKey,
                            dummy -> BuilderProvider.getSnapshotBuilder(IndexedSnapshotImpl.EMPTY_SNAPSHOT));

                    IBetMatchBuilder matchBuilder = BuilderProvider.getBuilder(fullMatch, false);
                    deleteMatchSsBuilder.insertChild(matchBuilder.build());
                });

                // Removal here takes only the match id, unlike the snapshot-based removals in the
                // other handlers.
                cacheTrackerProcessorLogic.deleteFromMatchCache(match.id(), cacheTracker);
            }
        }

        // One match-delete message per partition, each marked with its own key.
        deleteMatchSS.forEach((matchKey, deleteMatchSsBuilder) -> {
            deleteMatchSsBuilder.markPartitionAsUpdated(matchKey);
            IndexedSnapshot deletedMatches = deleteMatchSsBuilder.build();
            DeltaOutgoing deleteMatchMessage = new DeltaOutgoingImpl(this.grp.DATA_DELETE_MATCH,
                    outGoing.after(), outGoing.before(), deletedMatches);
            messages.add(deleteMatchMessage);
        });

        return messages;
    }

    /**
     * Marks every partition in the delta's partition map, with its mapped value, onto the builder.
     * The markPartitionKey calls that take only a key mark just the first partition.
     */
    public void markPartition(FilterableIndexSnapshot delta, IIndexedSnapshotBuilder sSBuilder) {
        delta.getPartitionMap().entrySet().stream()
                .forEach(e -> cacheTrackerProcessorLogic.markPartitionKey(sSBuilder, e.getKey(), e.getValue()));
    }
}
