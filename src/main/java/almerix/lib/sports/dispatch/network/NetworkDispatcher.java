/*
 * Sends each outgoing sports-feed message of one stream to a single network endpoint, then logs
 * what was sent. handleMessage wraps the message in a MessageWrapper: indicator types go through
 * generateWrapperForIndicatorMsg, and data types are wrapped directly. It then tags the wrapper
 * with the stream name, sends it and calls printMessage, which picks a label from the message type
 * and passes the snapshot to the print helpers. Per-user log lines use a logger keyed by
 * getUsername, which is built once from the endpoint's session data and cached. Exceptions from
 * wrapping, sending or logging are caught and logged inside handleMessage.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.metainfo.StreamNameCode;
import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.core.TTLOutgoing;
import almerix.lib.sports.core.TTLType;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.AbstractComparableEPDispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkDispatcher extends AbstractComparableEPDispatcher {
    private static Logger log = LoggerFactory.getLogger(NetworkDispatcher.class);
    /**
     * Meta-information key under which the stream name is attached to every wrapper before it is
     * sent.
     */
    private StreamNameCode snCode;
    private IEndPoint ep;
    /**
     * Stays null until the first getUsername call fills it.
     */
    private String username;

    @Inject
    public NetworkDispatcher(ScheduledExecutorService es, SportsFeedMessageGroup grp, StreamNameCode snCode, @Assisted IEndPoint ep, @Assisted String streamName) {
        super(streamName, grp, es);
        this.ep = ep;
        this.snCode = snCode;
    }

    @Override
    public String id() {
        // Joins peer address, port and stream, so one peer subscribed to two streams yields two
        // distinct ids; getPeerPort must return an integral value or String.format throws.
        return String.format("%s:%d:%s", ep.getPeerIp(), ep.getPeerPort(), this.getStream());
    }

    public String ip() {
        // Returns the endpoint identifier as text; %s renders a null identifier as "null".
        return String.format("%s", ep.getIdentifier());
    }

    public String getUsername() {
        // Built once and cached, so later changes to the endpoint's "username" data are not seen;
        // with session username u1 and identifier 7 the result is "u1.7". The cast throws if the
        // endpoint is not a ServerEndPoint.
        if(username==null) {
            username = String.format("%s.%s", ((ServerEndPoint)ep).getData("username"), ep.getIdentifier());
        }
        return username;
    }

    @Override
    protected void handleMessage(Outgoing out) {
        try {
            MessageWrapper mw = null;
            // Both branches cast out to DataMessageWrapper, and a cast failure is caught below.
            if(grp.isIndicatorMessage(out.msgType())) {
                mw = generateWrapperForIndicatorMsg(out);
            } else {
                DataMessageWrapper deltaOut = (DataMessageWrapper)out;
                mw = new MessageWrapper(deltaOut, deltaOut.msgType());
            }

            // Added after either branch, so every wrapper carries the stream name.
            mw.addMetaInformation(snCode, this.getStream());
            ep.send(mw);
            // Reached only if send returned normally, so a failed send is not logged as sent.
            printMessage(out);
        } catch (Exception e) {
            // The message is dropped, not retried.
            log.error("Can not send snapshot.", e);
        }
    }

    private MessageWrapper generateWrapperForIndicatorMsg(Outgoing out) {
        DataMessageWrapper dataMessageWrapper = (DataMessageWrapper)out;
        MessageWrapper mw = null;
        // Switch-filter-status messages carry only the inner OutgoingImpl payload; the cast
        // requires getOutgoingMsg to return an OutgoingImpl.
        if(grp.isSwitchFilterStatusMsg(out.msgType())){
            mw = new MessageWrapper(((OutgoingImpl)dataMessageWrapper.getOutgoingMsg()).msg(), out.msgType());
        } else if(out.msgType()==grp.TTL_RESTORE_START){
            mw = new MessageWrapper(dataMessageWrapper, out.msgType());
        } else {
            mw = new MessageWrapper(new Object(), out.msgType()); // Just an indicator message without usable content.
        }

        return mw;
    }

    /**
     * Returns an already completed future, so callers waiting on readiness go on at once.
     */
    @Override
    public CompletableFuture<Boolean> isInitialized() {
        CompletableFuture<Boolean> ready = new CompletableFuture<>();
        ready.complete(true);
        return ready;
    }

    private void printMessage(Outgoing outGng) {
        // TTL messages are tested first, so they get a TTL label and never reach the per-type
        // branches below.
        if (outGng instanceof TTLOutgoing) {
            String identifier = "TTL";

            TTLOutgoing ts =(TTLOutgoing) outGng;

            if(ts.getTtlType()==TTLType.REMOVE) {
                identifier = "TTL_REM";
            } else {
                identifier = "TTL_RES";
            }

            // Logged through the class logger, without the username.
            log.info("[{}][PK]{}", identifier, ts.delta().getPartitions());
        } else if (outGng instanceof DeltaOutgoing) {
            IndexedSnapshot ss = ((DeltaOutgoing) outGng).delta();

            // Types are compared by id(); a type missing from this chain is sent but not logged.
            if(outGng.msgType().id()==grp.DATA_RESET.id()) {
                String identifier = "RESET";
                printPartitionKeys(identifier, ss);
            } else if(outGng.msgType().id()==grp.ADMIN_REFRESH.id()) {
                String identifier = "REFRESH";
                printPartitionKeys(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_INSERT_MATCH.id()) {
                String identifier = "INSERT_MATCH";
                printPartitionKeys(identifier, ss);
                printMatch(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_UPDATE_MATCH.id()) {
                String identifier = "UPDATE_MATCH";
                printPartitionKeys(identifier, ss);
                printMatch(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_DELETE_MATCH.id()) {
                String identifier = "DELETE_MATCH";
                printPartitionKeys(identifier, ss);
                printMatch(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_INSERT_EVENT.id()) {
                String identifier = "INSERT_EVENT";
                printPartitionKeys(identifier, ss);
                printEventState(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_UPDATE_EVENT.id()) {
                String identifier = "UPDATE_EVENT";
                printPartitionKeys(identifier, ss);
                printEventState(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_DELETE_EVENT.id()) {
                String identifier = "DELETE_EVENT";
                printPartitionKeys(identifier, ss);
                printEventState(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_INSERT_ODD.id()) {
                String identifier = "INSERT_ODD";
                printPartitionKeys(identifier, ss);
                printRecord(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_UPDATE_ODD.id()) {
                String identifier = "UPDATE_ODD";
                printPartitionKeys(identifier, ss);
                printRecord(identifier, ss);
            } else if (outGng.msgType().id() == grp.DATA_DELETE_ODD.id()) {
                String identifier = "DELETE_ODD";
                printPartitionKeys(identifier, ss);
                printRecord(identifier, ss);
            } else if (outGng.msgType().id() == grp.SWITCH_FILTER_START.id()) {
                // Switch-filter and full-snapshot markers are logged by the class logger, without
                // partition keys.
                log.info("[SWITCH_FILTER_START]");
            } else if (outGng.msgType().id() == grp.SWITCH_FILTER_END.id()) {
                log.info("[SWITCH_FILTER_END]");
            } else if (outGng.msgType().id() == grp.SWITCH_FILTER_FAIL.id()) {
                log.info("[SWITCH_FILTER_FAIL]");
            } else if (outGng.msgType().id() == grp.FULLSNAPSHOT_START.id()) {
                log.info("[FULLSNAPSHOT_START]");
            } else if (outGng.msgType().id() == grp.FULLSNAPSHOT_END.id()) {
                log.info("[FULLSNAPSHOT_END]");
            }
        }
    }

    /**
     * Treats stats entry 0 as host and entry 1 as guest. An event with fewer than two stats
     * throws; handleMessage catches this after the send has happened, so only the log line is
     * lost.
     */
    private void printEventState(String identifier, IndexedSnapshot ss) {
        for(IBetMatch match: ss.matches()) {
            Collection<? extends IBetEvent> events = match.events();
            for(IBetEvent event: events) {
                LogUtil.getLogger(getUsername()).info("[{}] {}_{} duration : {} Host Score: {} Guest Score: {} to {}", identifier,
                        event.matchId(), event.id(), event.eventState().duration(), event.eventState().stats().get(0).getScores(), event.eventState().stats().get(1).getScores(),
                        getUsername());
            }
        }
    }

    /**
     * One line per match in the snapshot.
     */
    private void printMatch(String identifier, IndexedSnapshot ss) {
        for(IBetMatch match: ss.matches()) {
            LogUtil.getLogger(getUsername()).info("[{}] {} to {}", identifier,  match.id(), getUsername());
        }
    }

    /**
     * One line per record, keyed as match_event_record_source_oddType across every match and
     * event.
     */
    private void printRecord(String identifier, IndexedSnapshot ss) {
        for(IBetMatch match: ss.matches()) {
            Collection<? extends IBetEvent> events = match.events();
            for(IBetEvent event: events) {
                for( IBetRecord rec:event.records()) {
                    LogUtil.getLogger(getUsername()).info("[{}] {}_{}_{}_{}_{} to {}", identifier,
                            rec.matchId(), rec.eventId(), rec.id(), rec.source(),
                            rec.oddType(),
                            getUsername());
                }
            }
        }
    }

    /**
     * Logs the partition set's toString to the per-user logger.
     */
    private void printPartitionKeys(String identifier, IndexedSnapshot ss) {
        LogUtil.getLogger(getUsername()).info("[{}][PK]{} to {}", identifier, ss.getPartitions().toString(), getUsername());
    }
}
