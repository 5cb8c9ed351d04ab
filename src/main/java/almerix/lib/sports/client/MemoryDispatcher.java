/*
 * Turns the outgoing messages of one sports feed stream into typed callbacks on a single delta
 * event handler. Each data message's delta, and its after-snapshot when one is sent, is narrowed
 * to the configured match class before use. The after-snapshot of each data push is kept as the
 * base for rebuilding the next one when a message carries no after-snapshot. Marker messages for
 * switch-filter, full snapshot and TTL restore are passed to the handler as start, end or fail
 * calls. Nothing is dispatched until the file-system repository for the stream reports ready.
 */
package almerix.lib.sports.client;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.core.FSRepo;
import almerix.lib.sports.core.SnapshotUtil;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.AbstractComparableEPDispatcher;
import almerix.lib.sports.receive.StreamCommandProcessor;

public class MemoryDispatcher<M extends IBetMatch> extends AbstractComparableEPDispatcher {
    /**
     * Used both as the stream name given to the superclass and as the key for looking up the
     * FSRepo in isInitialized.
     */
    public static final String MEMORY_STREAM = "MEMORY_AGGREGATED_STREAM";
    /**
     * Receives every callback. It is supplied through assisted injection, so each dispatcher
     * instance is bound to the handler it was created with.
     */
    private DeltaEventHandler<IBetMatch, IBetEvent, IBetRecord> handler;
    /**
     * The after-snapshot of the last data push. It starts empty and is replaced on every data
     * message except ADMIN_REFRESH. It is the base that combineSnapshots merges the next delta
     * into when a message has no after-snapshot.
     */
    IndexedSnapshot lastPushedSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;

    /**
     * Stays null until setMatchClass is called, and filter passes everything through while it is
     * null.
     */
    private Class<M> matchSportTypeClass;

    private StreamCommandProcessor scp;

    private String id;

    @Inject
    public MemoryDispatcher(StreamCommandProcessor scp, ScheduledExecutorService es, SportsFeedMessageGroup grp, @Assisted DeltaEventHandler<IBetMatch, IBetEvent, IBetRecord> handler) {
        super(MEMORY_STREAM, grp, es);
        this.handler = handler;
        this.id = UUID.randomUUID().toString();
        this.scp = scp;
    }

    @Override
    public String id() {
        return this.id;
    }

    public void setMatchClass(Class<M> matchClass) {
        matchSportTypeClass = matchClass;
    }

    @Override
    protected void handleMessage(Outgoing out) {
        // getNow(false) treats a future that has not completed yet as not ready. Messages that
        // arrive before the repository is ready are therefore dropped, not queued.
        if (!isInitialized().getNow(false)) {
            return;
        }
        // Marker types are compared by reference with ==, while data types below go through
        // isSame, which compares message formats.
        if (grp.isIndicatorMessage(out.msgType())) {
            if (out.msgType() == grp.SWITCH_FILTER_START) {
                // The request id is carried as the message's text, so a non-numeric payload makes
                // Integer.parseInt throw NumberFormatException.
                int requestId = Integer.parseInt(((OutgoingImpl)out).msg().toString());
                pushSwitchFilterStart(requestId);
            } else if (out.msgType() == grp.SWITCH_FILTER_END) {
                pushSwitchFilterEnd();
            } else if (out.msgType() == grp.FULLSNAPSHOT_START || out.msgType() == grp.TTL_RESTORE_START) {
                pushFullSnapshotStart();
            } else if (out.msgType() == grp.FULLSNAPSHOT_END || out.msgType() == grp.TTL_RESTORE_END) {
                pushFullSnapshotEnd();
            } else if (out.msgType() == grp.SWITCH_FILTER_FAIL) {
                int requestId = Integer.parseInt(((OutgoingImpl)out).msg().toString());
                pushSwitchFilterFail(requestId);
            }
        } else {
            // Every non-marker message is cast to DeltaOutgoing, and one of another type throws
            // ClassCastException here.
            DeltaOutgoing deltaOut = (DeltaOutgoing) out;
            if (isSame(out.msgType(), grp.DATA_INSERT_MATCH)) {
                lastPushedSs = pushInsertMatch(deltaOut);
            } else if(isSame(out.msgType(), grp.DATA_INSERT_EVENT)) {
                lastPushedSs = pushInsertEvent(deltaOut);
            } else if(isSame(out.msgType(), grp.DATA_INSERT_ODD)) {
                lastPushedSs = pushInsertOdd(deltaOut);
            } else if(isSame(out.msgType(), grp.DATA_UPDATE_MATCH)) {
                lastPushedSs = pushUpdateMatch(deltaOut);
            } else if(isSame(out.msgType(), grp.DATA_UPDATE_EVENT)) {
                lastPushedSs = pushUpdateEvent(deltaOut);
            } else if(isSame(out.msgType(), grp.DATA_UPDATE_ODD)) {
                lastPushedSs = pushUpdateOdd(deltaOut);
            } else if(isSame(out.msgType(), grp.DATA_DELETE_MATCH)) {
                lastPushedSs = pushDeleteMatch(deltaOut);
            } else if (isSame(out.msgType(), grp.DATA_DELETE_EVENT)) {
                lastPushedSs = pushDeleteEvent(deltaOut);
            } else if (isSame(out.msgType(), grp.DATA_DELETE_ODD)) {
                lastPushedSs = pushDeleteOdd(deltaOut);
            } else if (isSame(out.msgType(), grp.DATA_RESET)) {
                lastPushedSs = pushReset(deltaOut);
            } else if (isSame(out.msgType(), grp.ADMIN_REFRESH)) {
                // Refresh does not touch lastPushedSs, so the next delta still combines against
                // the snapshot of the last data push.
                pushRefresh(deltaOut);
            }
        }
    }

    private void pushSwitchFilterFail(int requestId) {
        // Only InternalDeltaEventHandler implementations get the request id; any other handler
        // gets the no-argument callback.
        if (handler instanceof InternalDeltaEventHandler) {
            ((InternalDeltaEventHandler)handler).onSwitchFilterFail(requestId);
        } else {
            handler.onSwitchFilterFail();
        }
    }

    private void pushSwitchFilterStart(int requestId) {
        if (handler instanceof InternalDeltaEventHandler) {
            ((InternalDeltaEventHandler)handler).onSwitchFilterStart(requestId);
        } else {
            handler.onSwitchFilterStart();
        }
    }

    private void pushSwitchFilterEnd() {
        handler.onSwitchFilterEnd();
    }

    private void pushFullSnapshotStart() {
        handler.onFullSnapshotStart();
    }

    private void pushFullSnapshotEnd() {
        handler.onFullSnapshotEnd();
    }

    private IndexedSnapshot pushReset(DeltaOutgoing out) {
        IndexedSnapshot after = null;
        // Only the delta's partitions are reported with the reset. onReset is called even when the
        // filtered delta holds no matches.
        IndexedSnapshot delta = filter(out.delta());
        if (out.after() != null) {
            after = filter(out.after());
        } else {
            after = SnapshotUtil.combineSnapshots(
                out.msgType(),
                delta,
                lastPushedSs).getAfterSs();
        }
        Reset reset = new Reset(after, delta.getPartitions());
        handler.onReset(reset);
        return after;
    }

    protected void pushRefresh(DeltaOutgoing out) {
        // The keys come from the unfiltered delta, so a refresh can name partitions whose matches
        // the sport filter would have removed. The list is a fresh copy handed to the handler.
        List<PartitionKey> keys = new ArrayList<>(out.delta().getPartitions());
        handler.onRefresh(keys);
    }

    protected IndexedSnapshot pushInsertMatch(DeltaOutgoing out) {
        IndexedSnapshot delta = filter(out.delta());
        Collection<IBetMatch> matchesList = delta.matches();
        IndexedSnapshot after = null;
        // A sender-supplied after-snapshot is preferred, after being filtered. Otherwise the delta
        // is merged into lastPushedSs. For the first such message that base is EMPTY_SNAPSHOT.
        if (out.after() != null) {
            after = filter(out.after());
        } else {
            after = SnapshotUtil.combineSnapshots(
                    out.msgType(),
                    delta,
                    lastPushedSs).getAfterSs();
        }
        // The after-snapshot is computed and returned even when no match survives filtering, so
        // the state still advances although the handler is not called.
        if (!matchesList.isEmpty()) {
            InsertMatch im = new InsertMatch(
                    after,
                    matchesList);
            handler.onInsertMatch(im);
        }
        return after;
    }

    protected IndexedSnapshot pushInsertEvent(DeltaOutgoing out) {
        IndexedSnapshot delta = filter(out.delta());
        IndexedSnapshot after = null;
        if (out.after() != null) {
            after = filter(out.after());
        } else {
            after = SnapshotUtil.combineSnapshots(out.msgType(), delta, lastPushedSs).getAfterSs();
        }
        // Events are flattened out of the filtered delta's matches. A delta with two matches of
        // three and two events yields five events.
        Collection<IBetEvent> eventsList = events(delta.matches());
        if (!eventsList.isEmpty()) {
            InsertEvent ie = new InsertEvent(
                    after,
                    eventsList);
            handler.onInsertEvent(ie);
        }
        return after;
    }

    protected IndexedSnapshot pushInsertOdd(DeltaOutgoing out) {
        IndexedSnapshot delta = filter(out.delta());
        IndexedSnapshot after = null;
        if (out.after() != null) {
            after = filter(out.after());
        } else {
            after = SnapshotUtil.combineSnapshots(out.msgType(), delta, lastPushedSs).getAfterSs();
        }
        // Odds are reached by flattening matches to events and events to records, in iteration
        // order, with duplicates kept.
        Collection<IBetRecord> recordsList = records(events(delta.matches()));
        if (!recordsList.isEmpty()) {
            InsertOdd<IBetRecord> io = new InsertOdd(
                    after,
                    recordsList);
            handler.onInsertOdd(io);
        }
        return after;
    }

    protected IndexedSnapshot pushUpdateMatch(DeltaOutgoing out) {
        IndexedSnapshot delta = filter(out.delta());
        IndexedSnapshot after = null;
        if (out.after() != null) {
            after = filter(out.after());
        } else {
            after = SnapshotUtil.combineSnapshots(out.msgType(), delta, lastPushedSs).getAfterSs();
        }

        Collection<IBetMatch> matchesList = delta.matches();
        if (!matchesList.isEmpty()) {
            UpdateMatch um = new UpdateMatch(
                    after,
                    matchesList);
            handler.onUpdateMatch(um);
        }
        return after;
    }

    protected IndexedSnapshot pushUpdateEvent(DeltaOutgoing out) {
        IndexedSnapshot delta = filter(out.delta());
        IndexedSnapshot after = null;
        List<IBetEvent> eventsList = new ArrayList<>();
        if (out.after() != null) {
            after = filter(out.after());
        } else {
            after = SnapshotUtil.combineSnapshots(out.msgType(), delta, lastPushedSs).getAfterSs();
        }
        // The handler is given each event as it appears in the after-snapshot, looked up by match
        // id and event id, not the fragment carried in the delta. This lookup assumes the
        // after-snapshot contains the event's match.
        for (IBetEvent event : events(delta.matches())) {
            eventsList.add(after.match(event.matchId()).event(event.id()));
        }
        if (!eventsList.isEmpty()) {
            UpdateEvent ue = new UpdateEvent(
                    after,
                    eventsList);
            handler.onUpdateEvent(ue);
        }
        return after;
    }

    protected IndexedSnapshot pushUpdateOdd(DeltaOutgoing out) {
        IndexedSnapshot delta = filter(out.delta());
        IndexedSnapshot after = null;
        if (out.after() != null) {
            after = filter(out.after());
        } else {
            after = SnapshotUtil.combineSnapshots(out.msgType(), delta, lastPushedSs).getAfterSs();
        }
        Collection<IBetRecord> recordsList = records(events(delta.matches()));
        if (!recordsList.isEmpty()) {
            UpdateOdd<IBetRecord> uo = new UpdateOdd(
                    after,
                    recordsList);
            handler.onUpdateOdd(uo);
        }
        return after;
    }

    protected IndexedSnapshot pushDeleteMatch(DeltaOutgoing out) {
        IndexedSnapshot delta = filter(out.delta());
        IndexedSnapshot after = null;
        if (out.after() != null) {
            after = filter(out.after());
        } else {
            after = SnapshotUtil.combineSnapshots(out.msgType(), delta, lastPushedSs).getAfterSs();
        }
        // Deleted matches are read from the delta, while the after-snapshot reflects the state
        // once they are gone.
        Collection<IBetMatch> matchesList = delta.matches();
        if (!matchesList.isEmpty()) {
            DeleteMatch dm = new DeleteMatch(
                    after,
                    matchesList);
            handler.onDeleteMatch(dm);
        }
        return after;

    }

    protected IndexedSnapshot pushDeleteEvent(DeltaOutgoing out) {
        IndexedSnapshot delta = filter(out.delta());
        IndexedSnapshot after = null;
        if (out.after() != null) {
            after = filter(out.after());
        } else {
            after = SnapshotUtil.combineSnapshots(out.msgType(), delta, lastPushedSs).getAfterSs();
        }
        Collection<IBetEvent> eventsList = events(delta.matches());
        if (!eventsList.isEmpty()) {
            DeleteEvent de = new DeleteEvent(
                    after,
                    eventsList);
            handler.onDeleteEvent(de);
        }
        return after;
    }

    protected IndexedSnapshot pushDeleteOdd(DeltaOutgoing out) {
        IndexedSnapshot delta = filter(out.delta());
        IndexedSnapshot after = null;
        if (out.after() != null) {
            after = filter(out.after());
        } else {
            after = SnapshotUtil.combineSnapshots(out.msgType(), delta, lastPushedSs).getAfterSs();
        }
        Collection<IBetRecord> recordsList = records(events(delta.matches()));
        if (!recordsList.isEmpty()) {
            DeleteOdd<IBetRecord> delo = new DeleteOdd(
                    after,
                    recordsList);
            handler.onDeleteOdd(delo);
        }
        return after;
    }

    /**
     * Returns a new list that is empty for empty input. Events keep the order of their matches.
     */
    protected Collection<IBetEvent> events(Collection<IBetMatch> matches) {
        ArrayList<IBetEvent> events = new ArrayList<>();
        for (IBetMatch match : matches) {
            events.addAll(match.events());
        }
        return events;
    }

    protected Collection<IBetRecord> records(Collection<IBetEvent> events) {
        ArrayList<IBetRecord> records = new ArrayList<>();
        for (IBetEvent evt : events) {
            records.addAll(evt.records());
        }
        return records;
    }

    /**
     * Flattens event states the same way events and records flattens its inputs. No dispatch path
     * in this class calls it.
     */
    protected Collection<IBetEventState> states(Collection<IBetEvent> events) {
        ArrayList<IBetEventState> states = new ArrayList<>();
        for (IBetEvent evt : events) {
            states.addAll(evt.eventStates());
        }
        return states;
    }

    /**
     * Delegates to isSameFormat on the left operand, so a null message type on the left throws
     * NullPointerException.
     */
    protected boolean isSame (IMessageClass<?> lhs, IMessageClass<?> rhs){
        return lhs.isSameFormat(rhs);
    }

    @Override
    public CompletableFuture<Boolean> isInitialized() {
        // Readiness is answered by the FSRepo registered under MEMORY_STREAM, for whatever stream
        // the superclass holds.
        FSRepo fsRepo = scp.getFSRepo(MEMORY_STREAM);
        return fsRepo.isReady(getStream());
    }

    // Keeps only matches of the configured sport type; passes everything through when none is set
    protected Collection<M> filter(Collection<IBetMatch> inputCollection) {
        // Passing IBetMatch.class counts the same as passing no class, since every input already
        // matches it. Example: if the class is a subtype S and the input holds three matches of
        // which one is an S, the result is a one-element list holding that match cast to S.
        // Collectors.toList keeps encounter order even on the parallel stream.
        if (matchSportTypeClass != IBetMatch.class && matchSportTypeClass != null) {
            return inputCollection.parallelStream()
                                  .filter(match -> matchSportTypeClass.isInstance(match))
                                  .map(matchSportTypeClass::cast)
                                  .collect(Collectors.toList());
        } else {
            // The unchecked cast returns the input collection itself rather than a copy.
            return (Collection<M>) (Collection) inputCollection;
        }
    }

    protected IndexedSnapshot filter(IndexedSnapshot snapshot) {
        // Only the match collection is narrowed; the partition map is carried over from the input
        // snapshot unchanged.
        return new IndexedSnapshotImpl((Collection) filter(snapshot.matches()), snapshot.getPartitionMap());
    }
}
