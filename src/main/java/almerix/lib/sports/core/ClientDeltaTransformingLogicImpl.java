/*
 * Turns feed delta snapshots into client-facing message lists, one list per incoming message.
 * transform dispatches on the message class. Insert/delete event and insert/delete match messages
 * are split or filtered using the event and match id sets carried in MessageBeforeTransform.
 * Update event messages have each event merged with its post-apply state. The two TTL methods
 * first fold several restored or removed snapshots into one. They then break it into match-level,
 * event-level and odds-level messages, run the match and event levels back through transform, and
 * chain each message's before state from the previous message's after state using the fields
 * combineSs and beforeSnap.
 */
package almerix.lib.sports.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.codec.DeleteEventMessageClass;
import almerix.lib.sports.codec.DeleteMatchMessageClass;
import almerix.lib.sports.codec.InsertEventMessageClass;
import almerix.lib.sports.codec.InsertMatchMessageClass;
import almerix.lib.sports.codec.UpdateEventMessageClass;
import almerix.lib.sports.datastructure.ConvertedMsg;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.Incoming;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.datastructure.MergeableWrapper;
import almerix.lib.sports.datastructure.MessageBeforeTransform;
import almerix.lib.sports.datastructure.TTLWrapper;
import almerix.lib.sports.mutable.BuilderProvider;
import almerix.lib.sports.mutable.IBetEventBuilder;
import almerix.lib.sports.mutable.IBetMatchBuilder;
import almerix.lib.sports.mutable.IIndexedSnapshotBuilder;

/**
 * Keeps per-call working state in two instance fields, so the TTL methods reset them at their
 * start and one instance carries the state of only its latest TTL call.
 */
public class ClientDeltaTransformingLogicImpl implements DeltaTransformingLogic {

    /**
     * Running fold of the TTL snapshots. It is a field rather than a local because the forEach
     * lambdas reassign it, and Java lambdas cannot assign captured locals.
     */
    private IndexedSnapshot combineSs;
    /**
     * Before state for the next message in a TTL breakdown, advanced after each transformed
     * message so that consecutive deltas chain. It is a field for the same lambda-assignment
     * reason as combineSs.
     */
    private IndexedSnapshot beforeSnap;

    /**
     * Transform incoming feed delta msg to client friendly delta
     */
    @Override
    public Collection<Incoming> transform(SportsFeedMessageGroup sportsGrp,
                                          String stream,
                                          IMessageClass<?> msgType,
                                          IndexedSnapshot delta,
                                          MessageBeforeTransform msgBefore
    ) {
        // Each check is an instanceof test on the message class, and the first match wins. Every
        // suppress/combine helper gets a fresh list to append to.
        if (msgType instanceof InsertEventMessageClass)
            return suppressInsertEvent(msgBefore, sportsGrp, msgType, stream, delta, new ArrayList<>());
        if (msgType instanceof DeleteEventMessageClass)
            return suppressDeleteEvent(msgBefore, sportsGrp, msgType, stream, delta, new ArrayList<>());
        if (msgType instanceof UpdateEventMessageClass)
            return combineEventState(msgBefore, sportsGrp, msgType, stream, delta, new ArrayList<>());
        if (msgType instanceof InsertMatchMessageClass)
            return suppressInsertMatch(msgBefore, sportsGrp, msgType, stream, delta, new ArrayList<>());
        if (msgType instanceof DeleteMatchMessageClass)
            return suppressDeleteMatch(msgBefore, sportsGrp, msgType, stream, delta, new ArrayList<>());

        // Any other message class, for example odds messages, passes through as a single
        // unmodified Incoming wrapping the delta.
        Collection<Incoming> msg = new ArrayList<>();
        msg.add(new Incoming(msgType, stream, delta));
        return msg;
    }

    /**
     * concatenate odds success insert inforcements snapshot due to same TTL
     * break down into inc match/event levels + original
     * transform for each level
     * find accumulated total snapshot and apply on before ss
     */
    @Override
    public MergeableWrapper transformTTLRestore(Collection<TTLWrapper> ttlRestoredList,
                                                SportsFeedMessageGroup grp,
                                                String stream,
                                                IndexedSnapshot before,
                                                IndexedSnapshot after,
                                                Map<PartitionKey, Long> restoredKeys) {

        // Starting from the empty snapshot keeps a previous TTL call's fold from leaking into this
        // one.
        combineSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;
        MergeableWrapper wrap = new MergeableWrapper();

        // Each restored snapshot is merged into the accumulator three times, once per insert level
        // (match, event, odd). Only the after snapshot of each combine is kept, so combineSs ends
        // up as the union of all restored data.
        ttlRestoredList.stream().forEach(ttlWrapper -> {
            IndexedSnapshot ssRestored = ttlWrapper.getRestoredSs();
            combineSs = SnapshotUtil.combineSnapshots(grp.DATA_INSERT_MATCH, ssRestored, combineSs).getAfterSs();
            combineSs = SnapshotUtil.combineSnapshots(grp.DATA_INSERT_EVENT, ssRestored, combineSs).getAfterSs();
            combineSs = SnapshotUtil.combineSnapshots(grp.DATA_INSERT_ODD, ssRestored, combineSs).getAfterSs();
        });

        // The folded matches are rewrapped with restoredKeys as the partition keys, and then split
        // into the three insert levels. breakdownTTL orders them match, event, odd, so parents
        // arrive before children.
        Collection<Incoming> breakdownCol = breakdownTTL(grp, stream, new IndexedSnapshotImpl(combineSs.matches(), restoredKeys));
        // The chain starts from the caller's before snapshot; each transformed message then moves
        // it forward.
        beforeSnap = before;
        Collection<DeltaOutgoing> outgoCol = new ArrayList<>();

        breakdownCol.stream().forEach(i -> {
            // The before/after comparison is computed against the chained beforeSnap, not the
            // original before, so event-level decisions see the matches inserted by the
            // match-level message just before it.
            MessageBeforeTransform msgBefore = SnapshotUtil.combineSnapshots(i.msgType(), i.data(), beforeSnap);
            // Only insert match and insert event levels are rewritten by transform; the odds level
            // goes to the else branch.
            if (i.msgType().isSameFormat(grp.DATA_INSERT_MATCH) || i.msgType().isSameFormat(grp.DATA_INSERT_EVENT)) {
                Collection<Incoming> incomeCol = transform(grp, stream, i.msgType(), i.data(), msgBefore);
                incomeCol.stream().forEach(incomingAfterTransform -> {
                    DeltaOutgoing iDelta;
                    // Converted results (for example INSERT_EVENT_TO_UPDATE) pass their conversion
                    // tag to Delta; ORIGINAL results use the constructor without the tag.
                    if (!incomingAfterTransform.getConverted().equals(ConvertedMsg.ORIGINAL)) {
                        iDelta = new Delta(incomingAfterTransform, msgBefore.getAfterSs(), beforeSnap, incomingAfterTransform.getConverted());
                    } else {
                        iDelta = new Delta(incomingAfterTransform, msgBefore.getAfterSs(), beforeSnap);

                    }
                    outgoCol.add(iDelta);
                    // Advancing here, inside the inner loop, means every message produced by one
                    // breakdown level shares the same msgBefore. The next level then starts from
                    // that level's after snapshot.
                    beforeSnap = msgBefore.getAfterSs();
                });
            } else {
                // The odds-level message is wrapped as is. Its before state is the method's before
                // argument, not the chained beforeSnap.
                outgoCol.add(new Delta(i, msgBefore.getAfterSs(), before));
            }
        });

        // The caller's after snapshot is returned unchanged; only the delta list is computed here.
        wrap.setAfter(after);
        wrap.setDeltaOut(outgoCol);
        return wrap;

    }


    /**
     * concatenate odds reset snapshot due to same TTL
     * break down into inc match/event levels
     * transform for each level
     * find accumulated total after ss and apply on before ss
     */
    @Override
    public MergeableWrapper transformTTLRemove(Collection<IndexedSnapshot> ttlRemoveList,
                                               SportsFeedMessageGroup grp,
                                               String stream,
                                               IndexedSnapshot before,
                                               IndexedSnapshot after,
                                               Map<PartitionKey, Long> keysRemoved) {

        MergeableWrapper wrapper = new MergeableWrapper();
        // Resets the shared accumulator, as in transformTTLRestore, before folding the removed
        // snapshots.
        combineSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;

        // Removed snapshots are merged using the insert message classes, so combineSs becomes the
        // union of everything to remove. The delete classes only come into play in the breakdown.
        ttlRemoveList.stream().forEach(ssRemoved -> {
            combineSs = SnapshotUtil.combineSnapshots(grp.DATA_INSERT_MATCH, ssRemoved, combineSs).getAfterSs();
            combineSs = SnapshotUtil.combineSnapshots(grp.DATA_INSERT_EVENT, ssRemoved, combineSs).getAfterSs();
            combineSs = SnapshotUtil.combineSnapshots(grp.DATA_INSERT_ODD, ssRemoved, combineSs).getAfterSs();
        });

        // breakdownReset orders the levels odd, event, match, so children are removed before their
        // parents.
        Collection<Incoming> breakdownResetCol = breakdownReset(grp, stream, combineSs);
        beforeSnap = before;
        Collection<DeltaOutgoing> outgoCol = new ArrayList<>();

        breakdownResetCol.stream().forEach(i -> {
            // Same chaining as the restore path: each level's before state is the after state of
            // the previous transformed level.
            MessageBeforeTransform msgBefore = SnapshotUtil.combineSnapshots(i.msgType(), i.data(), beforeSnap);
            // Delete match and delete event levels go through transform; the delete odds level,
            // which comes first, is wrapped directly.
            if (i.msgType().isSameFormat(grp.DATA_DELETE_MATCH) || i.msgType().isSameFormat(grp.DATA_DELETE_EVENT)) {
                Collection<Incoming> incomeCol = transform(grp, stream, i.msgType(), i.data(), msgBefore);
                incomeCol.stream().forEach(incomingAfterTransform -> {
                    DeltaOutgoing iDelta;
                    if (!incomingAfterTransform.getConverted().equals(ConvertedMsg.ORIGINAL)) {
                        iDelta = new Delta(incomingAfterTransform, msgBefore.getAfterSs(), beforeSnap, incomingAfterTransform.getConverted());
                    } else {
                        iDelta = new Delta(incomingAfterTransform, msgBefore.getAfterSs(), beforeSnap);

                    }
                    outgoCol.add(iDelta);
                    // Moves the chain forward after each transformed message so the following
                    // level's comparison sees it.
                    beforeSnap = msgBefore.getAfterSs();
                });
            } else {
                // The delete odds message keeps the original before snapshot as its before state
                // and does not move beforeSnap forward.
                outgoCol.add(new Delta(i, msgBefore.getAfterSs(), before));
            }
        });

        wrapper.setDeltaOut(outgoCol);
        wrapper.setAfter(after);
        return wrapper;
    }

    /**
     * breakdown Reset Snapshot due to odds TTL
     */
    public static Collection<Incoming> breakdownReset(SportsFeedMessageGroup grp,
                                                      String stream,
                                                      IndexedSnapshot removeSs) {
        IndexedSnapshot noEventSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;
        IndexedSnapshot noRecordSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;
        // Two builders are seeded from the same snapshot. One gets matches stripped of all events,
        // the other matches whose events are stripped of all records.
        IIndexedSnapshotBuilder iMatchBuilder = BuilderProvider.getSnapshotBuilder(removeSs);
        IIndexedSnapshotBuilder iEventBuilder = BuilderProvider.getSnapshotBuilder(removeSs);
        for (IBetMatch m : removeSs.matches()) {
            IBetMatchBuilder noEventMatchBuilder = BuilderProvider.getBuilder(m);
            IBetMatchBuilder noRecordEventBuilder = BuilderProvider.getBuilder(m);
            for (IBetEvent e : m.events()) {
                // Example: match M with events E1 (records R1, R2) and E2 becomes M with no events
                // in the match-level snapshot.
                noEventMatchBuilder.deleteChild(e);
                IBetEventBuilder noRecord = BuilderProvider.getBuilder(e);
                for (IBetRecord r : e.records()) {
                    // Continuing the example, E1 loses R1 and R2, so the event-level snapshot
                    // holds M with E1 and E2 but no records.
                    noRecord.deleteChild(r);
                }
                // The record-less copy is placed into this match's event-level builder via
                // replaceEvent, one event per inner iteration.
                noRecordEventBuilder.replaceEvent(noRecord.build());
            }
            // Both stripped copies of the match are put into their snapshot builders via
            // replaceMatch, once per match.
            iMatchBuilder.replaceMatch(noEventMatchBuilder.build());
            iEventBuilder.replaceMatch(noRecordEventBuilder.build());
        }

        noEventSs = iMatchBuilder.build();
        noRecordSs = iEventBuilder.build();

        // The odds level carries the full removed snapshot, including records.
        Collection<Incoming> matchMsg = new ArrayList<>(Arrays.asList(new Incoming(grp.DATA_DELETE_MATCH, stream, noEventSs)));
        Collection<Incoming> evtMsg = new ArrayList<>(Arrays.asList(new Incoming(grp.DATA_DELETE_EVENT, stream, noRecordSs)));
        Collection<Incoming> oddMsg = new ArrayList<>(Arrays.asList(new Incoming(grp.DATA_DELETE_ODD, stream, removeSs)));
        // The list is built as odd, then event, then match, which is the reverse of breakdownTTL.
        oddMsg.addAll(evtMsg);
        oddMsg.addAll(matchMsg);

        return oddMsg;

    }

    /**
     * breakdown Restored snapshot due to odds TTL
     */
    public static Collection<Incoming> breakdownTTL(SportsFeedMessageGroup grp, String stream, IndexedSnapshot restoredSS) {
        IndexedSnapshot noEventSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;
        IndexedSnapshot noRecordSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;
        // Mirrors breakdownReset: the same event-stripped and record-stripped copies are built,
        // but from the restored snapshot.
        IIndexedSnapshotBuilder iMatchBuilder = BuilderProvider.getSnapshotBuilder(restoredSS);
        IIndexedSnapshotBuilder iEventBuilder = BuilderProvider.getSnapshotBuilder(restoredSS);
        for (IBetMatch m : restoredSS.matches()) {
            IBetMatchBuilder noEventMatchBuilder = BuilderProvider.getBuilder(m);
            IBetMatchBuilder noRecordEventBuilder = BuilderProvider.getBuilder(m);
            for (IBetEvent e : m.events()) {
                // Removes every event from the match-level copy, so the insert match message
                // carries only match data.
                noEventMatchBuilder.deleteChild(e);
                IBetEventBuilder noRecord = BuilderProvider.getBuilder(e);
                for (IBetRecord r : e.records()) {
                    noRecord.deleteChild(r);
                }
                // Keeps the event but without records in the event-level copy.
                noRecordEventBuilder.replaceEvent(noRecord.build());
            }
            iMatchBuilder.replaceMatch(noEventMatchBuilder.build());
            iEventBuilder.replaceMatch(noRecordEventBuilder.build());
        }

        noEventSs = iMatchBuilder.build();
        noRecordSs = iEventBuilder.build();

        // Insert messages are ordered match, event, odd so that a match exists before its events,
        // and events before their odds.
        Collection<Incoming> matchMsg = new ArrayList<>(Arrays.asList(new Incoming(grp.DATA_INSERT_MATCH, stream, noEventSs)));
        Collection<Incoming> evtMsg = new ArrayList<>(Arrays.asList(new Incoming(grp.DATA_INSERT_EVENT, stream, noRecordSs)));
        Collection<Incoming> oddMsg = new ArrayList<>(Arrays.asList(new Incoming(grp.DATA_INSERT_ODD, stream, restoredSS)));
        // Appending to matchMsg fixes the returned order at three entries: insert match, insert
        // event, insert odd.
        matchMsg.addAll(evtMsg);
        matchMsg.addAll(oddMsg);
        return matchMsg;
    }

    /*
     * Actual logics for transforming messages
     */


    /**
     * Combine each updated event with its state in the after snapshot.
     */
    public static Collection<Incoming> combineEventState(MessageBeforeTransform msgBefore,
                                                         SportsFeedMessageGroup sportsGrp,
                                                         IMessageClass<?> msgType,
                                                         String stream,
                                                         IndexedSnapshot delta,
                                                         ArrayList<Incoming> msg) {

        // Seeded from the delta so that matches in the delta are carried into the output snapshot.
        IIndexedSnapshotBuilder updateEventSnapshotBuilder = BuilderProvider.getSnapshotBuilder(delta);

        delta.matches().stream().forEach(m -> {
            IBetMatchBuilder updateMatchBuilder = BuilderProvider.getBuilder(m);

            m.events().stream().forEach(e -> {
                IBetEventBuilder updateEventBuilder = BuilderProvider.getBuilder(e);
                // Each delta event is merged, via aggregateInsert, with the same event looked up
                // by match id and event id in the after snapshot. The result therefore carries the
                // event's post-update state.
                updateEventBuilder.aggregateInsert(msgBefore.getAfterSs().match(m.id()).event(e.id()));
                updateMatchBuilder.replaceEvent(updateEventBuilder.build());
            });
            updateEventSnapshotBuilder.replaceMatch(updateMatchBuilder.build());
        });

        // Always one message, typed DATA_UPDATE_EVENT whatever msgType was passed in.
        msg.add(new Incoming(sportsGrp.DATA_UPDATE_EVENT, stream, updateEventSnapshotBuilder.build()));
        return msg;
    }

    /**
     * Split a delete event message: events to be transformed are left out of the
     * delete event message and sent as an update event message instead.
     */
    @Override
    public Collection<Incoming> suppressDeleteEvent(MessageBeforeTransform msgBefore,
                                                    SportsFeedMessageGroup sportsGrp,
                                                    IMessageClass<?> msgType,
                                                    String stream,
                                                    IndexedSnapshot delta,
                                                    ArrayList<Incoming> msg) {

        // Both builders start from the delta. The first becomes the remaining delete event
        // message, the second the converted update message.
        IIndexedSnapshotBuilder deleteEventSnapshotBuilder = BuilderProvider.getSnapshotBuilder(delta);
        IIndexedSnapshotBuilder updateEventSnapshotBuilder = BuilderProvider.getSnapshotBuilder(delta);

        //combine related match to send collectively
        if (!msgBefore.getDeleteEvent().isEmpty()) {
            // A delete event message is produced only when msgBefore lists at least one plain
            // delete. Its content is the delta minus every event listed for transformation.
            Map<String, IBetMatchBuilder> suppressedMatches = new HashMap<>();
            msgBefore.getTransformEvent().stream().forEach(id -> {
                String matchId = id.getMatchId();
                IBetMatch match = delta.match(matchId);
                // getOrDefault reuses one builder per match id, so several events of one match
                // accumulate. For example, transform ids (M,E1) and (M,E2) give one builder for M
                // with both removed. A fresh builder is still created on each call but discarded
                // when the key is present.
                IBetMatchBuilder suppressedMatchBuilder = suppressedMatches.getOrDefault(matchId, BuilderProvider.getBuilder(match));
                suppressedMatchBuilder.deleteChild(match.event(id.getEventId()));
                suppressedMatches.put(matchId, suppressedMatchBuilder);

            });
            // Only matches touched by a transform id are put back, via replaceMatch, into the
            // delta-seeded builder; untouched matches stay as in the delta.
            suppressedMatches.values().stream().forEach(matchBuilder -> deleteEventSnapshotBuilder.replaceMatch(matchBuilder.build()));
            msg.add(new Incoming(sportsGrp.DATA_DELETE_EVENT, stream, deleteEventSnapshotBuilder.build()));
        }

        // An update event message is produced only when at least one event is listed for
        // transformation.
        if (!msgBefore.getTransformEvent().isEmpty()) {
            Map<String, IBetMatchBuilder> deletedMatches = new HashMap<>();
            msgBefore.getDeleteEvent().stream().forEach(id -> {
                String matchId = id.getMatchId();
                // Plain-delete events are removed from the match as it was in the before snapshot,
                // not in the delta, before that match is put into the update builder.
                IBetMatch match = msgBefore.getBeforeSs().match(matchId);
                IBetMatchBuilder updatedMatchBuilder = deletedMatches.getOrDefault(matchId, BuilderProvider.getBuilder(match));
                updatedMatchBuilder.deleteChild(match.event(id.getEventId()));
                deletedMatches.put(matchId, updatedMatchBuilder);

            });
            deletedMatches.values().stream().forEach(deletedMatchBuilder -> updateEventSnapshotBuilder.replaceMatch(deletedMatchBuilder.build()));

            Map<String, IBetMatchBuilder> updatedMatches = new HashMap<>();
            msgBefore.getTransformEvent().stream().forEach(id -> {
                String matchId = id.getMatchId();
                String eventId = id.getEventId();
                // The match container comes from the after snapshot, while the event itself is
                // rebuilt from its before state.
                IBetMatchBuilder updateMatchBuilder = updatedMatches.getOrDefault(matchId, BuilderProvider.getBuilder(msgBefore.getAfterSs().match(matchId)));
                IBetEventBuilder updateEventBuilder = BuilderProvider.getBuilder(msgBefore.getBeforeSs().match(matchId).event(eventId));
                // aggregateDelete applies the delta event's deletion to the event's before state,
                // so the client receives the event as an update rather than a removal.
                updateEventBuilder.aggregateDelete(delta.match(matchId).event(eventId));
                updateMatchBuilder.replaceEvent(updateEventBuilder.build());
                updatedMatches.put(matchId, updateMatchBuilder);
            });
            updatedMatches.values().stream().forEach(updateMatchBuilder -> updateEventSnapshotBuilder.replaceMatch(updateMatchBuilder.build()));

            // The DELETE_EVENT_TO_UPDATE tag is what transformTTLRemove later checks to pick the
            // tagged Delta constructor.
            msg.add(new Incoming(sportsGrp.DATA_UPDATE_EVENT, stream, updateEventSnapshotBuilder.build(), ConvertedMsg.DELETE_EVENT_TO_UPDATE));
        }

        return msg;

    }

    /**
     * Split an insert event message: events to be transformed are left out of the
     * insert event message and sent as an update event message instead.
     */
    @Override
    public Collection<Incoming> suppressInsertEvent(MessageBeforeTransform msgBefore, SportsFeedMessageGroup sportsGrp, IMessageClass<?> msgType, String stream, IndexedSnapshot delta, ArrayList<Incoming> msg) {
        // Both builders start from the delta: one for the remaining inserts, one for the converted
        // updates.
        IIndexedSnapshotBuilder insertEventSnapshotBuilder = BuilderProvider.getSnapshotBuilder(delta);
        IIndexedSnapshotBuilder updateEventSnapshotBuilder = BuilderProvider.getSnapshotBuilder(delta);

        // An empty delta returns the empty list without building any message.
        if (delta.matches().size() == 0) {
            return msg;
        }

        //suppress while combining related match
        if (!msgBefore.getInsertEvent().isEmpty()) {
            // Runs only when msgBefore lists plain inserts; the insert message is the delta minus
            // every event listed for transformation.
            Map<String, IBetMatchBuilder> updatedEvents = new HashMap<>();
            msgBefore.getTransformEvent().stream().forEach(id -> {
                String matchId = id.getMatchId();
                IBetMatch match = delta.match(matchId);
                // Per-match builder reuse as in suppressDeleteEvent, so all transformed events of
                // one match are removed from a single builder.
                IBetMatchBuilder insertMatchBuilder = updatedEvents.getOrDefault(matchId, BuilderProvider.getBuilder(match));
                insertMatchBuilder.deleteChild(match.event(id.getEventId()));
                updatedEvents.put(matchId, insertMatchBuilder);
            });
            updatedEvents.values().stream().forEach(insertEventBuilder -> insertEventSnapshotBuilder.replaceMatch(insertEventBuilder.build()));
            // Matches with no transformed event reach this message unchanged from the delta.
            msg.add(new Incoming(sportsGrp.DATA_INSERT_EVENT, stream, insertEventSnapshotBuilder.build()));
        }


        // Runs only when there are events to convert into updates.
        if (!msgBefore.getTransformEvent().isEmpty()) {
            Map<String, IBetMatchBuilder> insertedEvents = new HashMap<>();
            // Plain-insert events are removed from their delta matches before those matches are
            // put into the update builder.
            msgBefore.getInsertEvent().stream().forEach(id -> {
                String matchId = id.getMatchId();
                IBetMatch match = delta.match(matchId);
                IBetMatchBuilder insertMatchBuilder = insertedEvents.getOrDefault(matchId, BuilderProvider.getBuilder(match));
                insertMatchBuilder.deleteChild(match.event(id.getEventId()));
                insertedEvents.put(matchId, insertMatchBuilder);
            });
            insertedEvents.values().stream().forEach(updateEventBuilder -> updateEventSnapshotBuilder.replaceMatch(updateEventBuilder.build()));

            Map<String, IBetMatchBuilder> updatedEvents = new HashMap<>();
            msgBefore.getTransformEvent().stream().forEach(id -> {
                String matchId = id.getMatchId();
                String eventId = id.getEventId();
                IBetMatch match = delta.match(matchId);
                // Unlike the delete path, the match container here comes from the delta, not the
                // after snapshot.
                IBetMatchBuilder insertMatchBuilder = updatedEvents.getOrDefault(matchId, BuilderProvider.getBuilder(match));
                IBetEventBuilder insertEventBuilder = BuilderProvider.getBuilder(match.event(eventId));
                // Each transformed event starts from its delta content and is merged with its
                // state in the after snapshot.
                insertEventBuilder.aggregateInsert(msgBefore.getAfterSs().match(matchId).event(eventId));
                insertMatchBuilder.replaceEvent(insertEventBuilder.build());
                updatedEvents.put(matchId, insertMatchBuilder);
            });
            updatedEvents.values().forEach(insertMatchBuilder -> updateEventSnapshotBuilder.replaceMatch(insertMatchBuilder.build()));
            // The INSERT_EVENT_TO_UPDATE tag marks this message as converted for
            // transformTTLRestore's Delta construction.
            msg.add(new Incoming(sportsGrp.DATA_UPDATE_EVENT, stream, updateEventSnapshotBuilder.build(), ConvertedMsg.INSERT_EVENT_TO_UPDATE));
        }

        return msg;
    }

    /**
     * Remove suppressed matches from a delete match message; the message is only
     * sent if any match remains.
     */
    @Override
    public Collection<Incoming> suppressDeleteMatch(MessageBeforeTransform msgBefore, SportsFeedMessageGroup sportsGrp, IMessageClass<?> msgType, String stream, IndexedSnapshot delta, ArrayList<Incoming> msg) {
        // Builder seeded with every match in the delta; suppressed matches are then removed from
        // it.
        IIndexedSnapshotBuilder deleteMatchSnapshotBuilder = BuilderProvider.getSnapshotBuilder(delta);
        IIndexedSnapshotBuilder updateMatchSnapshotBuilder = BuilderProvider.getSnapshotBuilder(delta);


        // Matches named in the suppress set are dropped from the delete match message.
        if (!msgBefore.getSuppressMatch().isEmpty()) {
            msgBefore.getSuppressMatch().stream().forEach(id -> {
                // The match id is the part of the suppress id before its first underscore; for
                // example "M7_x" gives "M7", and an id without an underscore is used whole.
                IBetMatchBuilder suppressMatchBuilder = BuilderProvider.getBuilder(delta.match(id.split("_")[0]));
                deleteMatchSnapshotBuilder.deleteChild(suppressMatchBuilder.build());
            });
        }

        if (!msgBefore.getDeleteMatch().isEmpty()) {
            msgBefore.getDeleteMatch().stream().forEach(id -> {
                IBetMatchBuilder suppressMatchBuilder = BuilderProvider.getBuilder(delta.match(id.split("_")[0]));
                updateMatchSnapshotBuilder.deleteChild(suppressMatchBuilder.build());
            });
        }

        // build() is called twice, once to test for remaining matches and once for the message.
        // When every match was suppressed the list stays empty and no delete is sent.
        if (!deleteMatchSnapshotBuilder.build().matches().isEmpty()) {
            msg.add(new Incoming(sportsGrp.DATA_DELETE_MATCH, stream, deleteMatchSnapshotBuilder.build()));
        }
        return msg;
    }

    /**
     * Remove suppressed matches from an insert match message; the message is only
     * sent if any match remains.
     */
    @Override
    public Collection<Incoming> suppressInsertMatch(MessageBeforeTransform msgBefore, SportsFeedMessageGroup sportsGrp, IMessageClass<?> msgType, String stream, IndexedSnapshot delta, ArrayList<Incoming> msg) {
        // Same filtering as suppressDeleteMatch, applied to an insert match delta.
        IIndexedSnapshotBuilder insertMatchSnapshotBuilder = BuilderProvider.getSnapshotBuilder(delta);
        IIndexedSnapshotBuilder updateMatchSnapshotBuilder = BuilderProvider.getSnapshotBuilder(delta);


        if (!msgBefore.getSuppressMatch().isEmpty()) {
            msgBefore.getSuppressMatch().stream().forEach(id -> {
                // The id-to-match rule is the same: the text before the first underscore selects
                // the delta match removed from the insert message.
                IBetMatchBuilder suppressMatchBuilder = BuilderProvider.getBuilder(delta.match(id.split("_")[0]));
                insertMatchSnapshotBuilder.deleteChild(suppressMatchBuilder.build());
            });
        }

        if (!msgBefore.getInsertMatch().isEmpty()) {
            msgBefore.getInsertMatch().stream().forEach(id -> {
                IBetMatchBuilder suppressMatchBuilder = BuilderProvider.getBuilder(delta.match(id.split("_")[0]));
                updateMatchSnapshotBuilder.deleteChild(suppressMatchBuilder.build());
            });
        }

        // Adds the insert match message only when at least one non-suppressed match remains;
        // otherwise the returned list is empty.
        if (!insertMatchSnapshotBuilder.build().matches().isEmpty()) {
            msg.add(new Incoming(sportsGrp.DATA_INSERT_MATCH, stream, insertMatchSnapshotBuilder.build()));
        }
        return msg;
    }

}
