/*
 * Turns snapshot and delta commands for one filtered endpoint group into encoded outbound
 * messages. Each process method cuts the incoming data with the group's current filter and builds
 * an ordered run of message kinds taken from the group's SportsFeedMessageGroup. It then passes
 * that run through serializeOutgoingMessages, which calls the injected MessageEncoder once per
 * message. A FilterProcessor owned by this instance holds the group's cache: full and
 * switch-filter snapshots fill it only while it is uninitialized, update-filter snapshots rebuild
 * it, partial snapshots are turned into messages by it, and TTL snapshots leave it alone. Every
 * process method catches any exception, logs it and returns an empty collection.
 */
package almerix.lib.sports.dispatch.transform;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.codec.FilterRequest;
import almerix.lib.sports.core.SnapshotUtil;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.DeltaOutgoingImpl;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.FullSnapshotWrapper;
import almerix.lib.sports.dispatch.SwitchFilterSnapshotWrapper;
import almerix.lib.sports.dispatch.TTLSnapshotWrapper;
import almerix.lib.sports.dispatch.UpdateFilterSnapshotWrapper;
import almerix.lib.sports.filter.FilterableIndexSnapshot;
import almerix.lib.sports.filter.FilterableOutgoing;
import almerix.lib.sports.mutable.BuilderProvider;
import almerix.lib.sports.mutable.IIndexedSnapshotBuilder;
import almerix.model.IDataFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndPointGroupCommandProcessor {

    private String streamName;
    /**
     * Built in the constructor for this instance alone; its cacheTracker records whether the cache
     * has been filled yet.
     */
    private FilterProcessor cache;
    private FilteringEPG grp;
    private MessageEncoder msgEncoder;

    private static Logger log = LoggerFactory.getLogger(EndPointGroupCommandProcessor.class);

    /**
     * Guice supplies msgEncoder and ct, while grp and streamName come through an assisted-inject
     * factory for each instance.
     */
    @Inject
    public EndPointGroupCommandProcessor(MessageEncoder msgEncoder, @Assisted FilteringEPG grp,
            @Assisted String streamName, CacheTrackingLogic ct) {
        this.streamName = streamName;
        this.grp = grp;
        this.msgEncoder = msgEncoder;
        this.cache = new FilterProcessor(grp.getSportsFeedGrp(), ct);
    }

    public IDataFilter getFilter() {
        return grp.getFilter();
    }

    SportsFeedMessageGroup getSportsFeedGrp() {
        return grp.getSportsFeedGrp();
    }

    public String getStreamName() {
        return streamName;
    }

    /**
     * Encodes the messages in order; a message whose encoding throws is logged and left out, and
     * the others are still returned. One Outgoing can expand into several encoded wrappers, which
     * are all added to the result.
     */
    public Collection<Outgoing> serializeOutgoingMessages(Collection<Outgoing> messages) {
        List<Outgoing> result = new ArrayList<>();
        for(Outgoing message: messages) {
            try {
                result.addAll(msgEncoder.encode(message, getSportsFeedGrp()));
            } catch (Exception exp) {
                log.error("Error serializing message", exp);
            }
        }
        return result;
    }

    /**
     * Marks the partition of every record in the snapshot as updated, so that
     * the data_insert_odd message carries all odds.
     */
    protected IndexedSnapshot markOddPartitionsOnly(IndexedSnapshot snapshot) {
        // Each record adds the key built from its source, its odd type and its match's sport type.
        // Two records from one source with one odd type in two football matches therefore give the
        // same key twice.
        IIndexedSnapshotBuilder snapshotBuilder = BuilderProvider.getSnapshotBuilder(snapshot, false);
        for(IBetMatch match: snapshot.matches()) {
            for(IBetEvent event: match.events()) {
                for(IBetRecord record: event.records()) {
                    snapshotBuilder.markPartitionAsUpdated(new PartitionKey(record.source(), record.oddType(), match.sportType()));
                }
            }
        }
        return snapshotBuilder.build();
    }

    public Collection<Outgoing> processFullSnapshot(FullSnapshotWrapper wrapper) {
        try {
            FilterableIndexSnapshot filteredRecordsSnapshot = new FilterableIndexSnapshot(wrapper.getFullSnapshot(), getFilter());
            // filteredSnapshot feeds the reset, match and event messages, while the odd message
            // gets the copy with its partitions marked.
            IndexedSnapshot filteredSnapshot = SnapshotUtil.constructFilteredSnapshot(filteredRecordsSnapshot);
            IndexedSnapshot oddSnapshot = markOddPartitionsOnly(filteredSnapshot);

            List<Outgoing> messages = new ArrayList<>();
            // The sequence is fixed: start, reset, matches, events, odds, end.
            messages.add(new OutgoingImpl(getSportsFeedGrp().FULLSNAPSHOT_START));
            messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_RESET, filteredSnapshot));
            messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_MATCH, filteredSnapshot));
            messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_EVENT, filteredSnapshot));
            messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_ODD, oddSnapshot, null, oddSnapshot));
            messages.add(new OutgoingImpl(getSportsFeedGrp().FULLSNAPSHOT_END));

            Collection<Outgoing> serializedMessages = serializeOutgoingMessages(messages);

            // Messages are encoded before the cache is touched, and later full snapshots are sent
            // without refreshing the cache.
            if(!cache.cacheTracker.isInitialized()) {
                // Warm up the cache once with the filtered snapshot.
                cache.cacheAll(filteredSnapshot);
                cache.cacheTracker.setInitialized(true);
            }

            return serializedMessages;
        } catch (Exception exp) {
            log.error("Exception processing full snapshot", exp);
            // Arrays.asList() with no arguments gives a fixed-size empty list, so callers cannot
            // add to this failure result.
            return Arrays.asList();
        }
    }

    public Collection<Outgoing> processPartialSnapshot(DeltaOutgoing outGng) {
        try {
            FilterableOutgoing filtered = new FilterableOutgoing(outGng, getFilter());
            // The cache, not this method, builds the list of messages to send from the filtered
            // delta.
            List<Outgoing> messages = cache.update(filtered);

            return serializeOutgoingMessages(messages);
        } catch (Exception exp) {
            log.error("Exception processing partial snapshot", exp);
            return Arrays.asList();
        }
    }

    public Collection<Outgoing> processTTLSnapshot(TTLSnapshotWrapper wrapper, boolean fullSnapshot) {
        try {
            // Odds come from the restored snapshot, while matches and events come from the full
            // snapshot, both cut by the same filter.
            FilterableIndexSnapshot filteredRecordsSnapshot = new FilterableIndexSnapshot(wrapper.getRestoredSnapshot(), getFilter());
            FilterableIndexSnapshot filteredMatchEventSnapshot = new FilterableIndexSnapshot(wrapper.getFullSnapshot(), getFilter());
            IndexedSnapshot filteredSnapshot = SnapshotUtil.constructFilteredSnapshot(new IndexedSnapshotImpl(filteredMatchEventSnapshot.matches(), filteredMatchEventSnapshot.getPartitionMap()));

            List<Outgoing> messages = new ArrayList<>();
            // With fullSnapshot the client gets a bracketed restore: a start carrying only the
            // filtered restored partitions with an empty match map, then matches, events and odds,
            // then an end. Otherwise a single TTL_RESTORE carries the partitions of the unfiltered
            // full snapshot and no matches.
            if(fullSnapshot) {
                messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().TTL_RESTORE_START, new IndexedSnapshotImpl(new HashMap(), filteredRecordsSnapshot.getPartitions())));
                messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_MATCH, filteredSnapshot));
                messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_EVENT, filteredSnapshot));
                messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().DATA_INSERT_ODD, filteredRecordsSnapshot, null, filteredRecordsSnapshot));
                messages.add(new OutgoingImpl(getSportsFeedGrp().TTL_RESTORE_END));
            } else {
                messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().TTL_RESTORE, new IndexedSnapshotImpl(new HashMap(), wrapper.getFullSnapshot().getPartitions())));
            }

            Collection<Outgoing> serializedMessages = serializeOutgoingMessages(messages);

            // The cache is not updated for TTL snapshots.

            return serializedMessages;
        } catch (Exception exp) {
            log.error("Exception processing TTL snapshot", exp);
            return Arrays.asList();
        }
    }

    public Collection<Outgoing> processSwitchFilterSnapshot(SwitchFilterSnapshotWrapper wrapper) {
        try {
            IDataFilter oldFilter = wrapper.getOldFilter();
            // getDiffSnapshots compares the full snapshot under the old and the current filter,
            // and returns the messages to send along with a full snapshot used to seed the cache.
            SnapshotUtil._DiffResult result = SnapshotUtil.getDiffSnapshots(wrapper.getFullSnapshot(), oldFilter, getFilter(), getSportsFeedGrp());
            if(!cache.cacheTracker.isInitialized()) {
                // Warm up the cache once with the diffed full snapshot.
                cache.cacheAll(result.fullSnapshot);
                cache.cacheTracker.setInitialized(true);
            }
            LinkedList<Outgoing> messages = new LinkedList<>(result.messages);
            // add(0, …) puts the start message, carrying the wrapper's request id, ahead of every
            // diff message.
            messages.add(0, new OutgoingImpl(getSportsFeedGrp().SWITCH_FILTER_START, wrapper.getRequestId()));
            messages.add(new OutgoingImpl(getSportsFeedGrp().SWITCH_FILTER_END));

            return serializeOutgoingMessages(messages);
        } catch (Exception exp) {
            log.error("Exception processing switch filter snapshot", exp);
            return Arrays.asList();
        }
    }

    public Collection<Outgoing> processUpdateFilterSnapshot(UpdateFilterSnapshotWrapper wrapper) {
        try {
            IDataFilter oldFilter = wrapper.getOldFilter();
            SnapshotUtil._DiffResult result = SnapshotUtil.getDiffSnapshots(wrapper.getFullSnapshot(), oldFilter, getFilter(), getSportsFeedGrp());
            // Unlike a switch, an update always empties the cache and refills it from the diff
            // result, whatever the tracker says.
            cache.reset();
            cache.cacheAll(result.fullSnapshot);
            cache.cacheTracker.setInitialized(true);
            LinkedList<Outgoing> messages = new LinkedList<>(result.messages);
            // The start uses FilterRequest.IGNORED_REQUEST_ID instead of a caller's id. The end is
            // a DeltaOutgoingImpl with a null snapshot, not a plain OutgoingImpl.
            messages.add(0, new OutgoingImpl(getSportsFeedGrp().SWITCH_FILTER_START, FilterRequest.IGNORED_REQUEST_ID));
            messages.add(new DeltaOutgoingImpl(getSportsFeedGrp().SWITCH_FILTER_END, null));

            return serializeOutgoingMessages(messages);
        } catch (Exception exp) {
            log.error("Exception processing update filter snapshot", exp);
            return Arrays.asList();
        }
    }
}
