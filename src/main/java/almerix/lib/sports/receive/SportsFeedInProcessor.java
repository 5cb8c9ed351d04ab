/*
 * Receives sports-feed messages, validates them and hands them to StreamCommandProcessor under
 * their stream name. process drops messages lacking a stream name or whose class isFeedMessage
 * rejects; indicator messages are wrapped as Outgoing, and other feed messages become
 * MergeableIncoming, which may first trigger a TTL restore from the RecycleBin.
 * startTtlVerification schedules triggerTtlRemove at a fixed delay, which asks the recycle bin for
 * removal checks across all repositories and sends each to its stream. Every TTL path does nothing
 * when the recycle bin is null.
 */
package almerix.lib.sports.receive;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.metainfo.StreamNameCode;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.codec.DeleteEventMessageClass;
import almerix.lib.sports.codec.DeleteMatchMessageClass;
import almerix.lib.sports.codec.DeleteOddMessageClass;
import almerix.lib.sports.codec.InsertEventMessageClass;
import almerix.lib.sports.codec.InsertMatchMessageClass;
import almerix.lib.sports.codec.InsertOddMessageClass;
import almerix.lib.sports.codec.TTLRemoveMessageClass;
import almerix.lib.sports.codec.TTLRestoreMessageClass;
import almerix.lib.sports.codec.UpdateEventMessageClass;
import almerix.lib.sports.codec.UpdateMatchMessageClass;
import almerix.lib.sports.codec.UpdateOddMessageClass;
import almerix.lib.sports.core.DeltaTransformingLogic;
import almerix.lib.sports.core.RecycleBin;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.core.TTLRemoveCheck;
import almerix.lib.sports.core.TTLRestoreCheck;
import almerix.lib.sports.datastructure.Incoming;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.service.delivery.IInProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice creates one instance per injector, so the scheduled TTL task and process share the same
 * recycle bin and command processor.
 */
@Singleton
public class SportsFeedInProcessor implements IInProcessor {
    private static Logger log = LoggerFactory.getLogger(SportsFeedInProcessor.class);
    private StreamCommandProcessor streamCommandProcessor;
    private SportsFeedMessageGroup sportsGroup;
    private RecycleBin recycleBin;
    private StreamNameCode snCode;
    private DeltaTransformingLogic transformingLogic;

    @Inject
    public SportsFeedInProcessor(StreamCommandProcessor scp,
                                 SportsFeedMessageGroup sportsFeedMessageGroup,
                                 StreamNameCode snCode,
                                 RecycleBin recycleBin,
                                 DeltaTransformingLogic transformingLogic) {
        this.streamCommandProcessor = scp;
        this.sportsGroup = sportsFeedMessageGroup;
        this.snCode = snCode;
        this.recycleBin = recycleBin;
        this.transformingLogic = transformingLogic;
    }

    @Override
    public void process(MessageWrapper mw) {
        String stream = mw.getMetaInformation(snCode);

        // Missing and empty stream names are treated alike: the message is dropped with only a log
        // entry.
        if (stream == null || stream.isEmpty()) {
            //no stream info present, drop the message
            log.error("Sports Feed Message from {} doesn't have stream name.Ignoring", mw.getEndpoint().getIdentifier());
        }
        else {
            if (!isFeedMessage(mw)) {
                log.warn("SportsFeedInProcessor received {}.Ignoring", mw.getMessageClass());
            } else {

                // Indicator messages skip MergeableIncoming and the TTL restore check and go
                // straight to the stream as Outgoing.
                if (sportsGroup.isIndicatorMessage(mw.getMessageClass())) {
                    Outgoing outgoing = processIndicatorMessage(mw);
                    streamCommandProcessor.process(stream, outgoing);
                }
                else {
                    // Non-indicator feed messages are expected to carry an IndexedSnapshot
                    // payload.
                    MergeableIncoming incoming = new MergeableIncoming(sportsGroup, mw.getMessageClass(), stream, (IndexedSnapshot) mw.msg(),
                            transformingLogic, recycleBin);

                    //only trigger ttl_restore on non ttl_remove message
                    if (!(mw.getMessageClass() instanceof TTLRemoveMessageClass)) triggerTtlRestoreIfApplicable(incoming);
                    // Any restore triggered just above is processed first, so restored data
                    // reaches the stream before the message that caused it.
                    streamCommandProcessor.process(incoming.stream(), incoming);
                }
            }
        }
    }

    private Outgoing processIndicatorMessage(MessageWrapper mw) {
        // Matched by reference to the group's own instance; for TTL_RESTORE_START the bin is
        // emptied for every partition in the payload before the message is forwarded.
        if(mw.getMessageClass() == sportsGroup.TTL_RESTORE_START) {
            for(PartitionKey key: ((IndexedSnapshot) mw.msg()).getPartitions()){
                recycleBin.clearBin(key);
            }
        }
        return new OutgoingImpl(mw.getMessageClass(),mw.msg());
    }

    private void triggerTtlRestoreIfApplicable(Incoming incomingMsg) {
        // A null result from the recycle bin means nothing needs restoring; otherwise the check is
        // routed to the stream it names.
        if (getRecycleBin() != null) {
            TTLRestoreCheck ttlRestore = getRecycleBin().getTtlRestoreSnapshot(incomingMsg);
            if (ttlRestore != null) {
                streamCommandProcessor.process(ttlRestore.getStream(), ttlRestore);
            }
        }
    }

    /**
     * Run by the scheduler; each removal check is processed on the stream it names.
     */
    void triggerTtlRemove() {
        if (getRecycleBin() != null) {
            List<TTLRemoveCheck> removeSnapshotList = getRecycleBin().getTtlRemoveSnapshot(streamCommandProcessor.getAllFSRepos());
            for (TTLRemoveCheck removeSS : removeSnapshotList) {
                streamCommandProcessor.process(removeSS.getStream(), removeSS);
            }
        }
    }

    public void startTtlVerification(ScheduledExecutorService ses) {
        if (getRecycleBin() != null) {
            // Scheduling needs a non-null TTL config with enableTtl; with a runInterval of 60000
            // the first check runs after 60 s and each next one 60 s after the previous finishes,
            // since the delay is fixed and in milliseconds.
            if (getRecycleBin().getTtlConfig() != null && getRecycleBin().getTtlConfig().isEnableTtl()) {
                long runInterval = getRecycleBin().getTtlConfig().getRunInterval();
                ses.scheduleWithFixedDelay(this::triggerTtlRemove, runInterval, runInterval, TimeUnit.MILLISECONDS);
                log.info("Scheduled TTLCheck with interval of {}", runInterval);
            }
            else {
                log.info("No TTL Set.Not scheduling any ttl");
            }
        }
    }

    public void onRegistered(IEndPoint endpoint) {
        log.info("SoccerFeedInProcessor registered to {}", endpoint.getIdentifier());
    }

    public void onDeregistered(IEndPoint endpoint) {
        log.info("SoccerFeedInProcessor is deregistered from {}", endpoint.getIdentifier());
    }

    public IMessageGroup messageGroup() {
        return this.sportsGroup;
    }

    public StreamCommandProcessor getScp() {
        return this.streamCommandProcessor;
    }

    public SportsFeedMessageGroup getSportsGroup() {
        return this.sportsGroup;
    }

    /**
     * Message class subtypes are matched with instanceof, control messages by id against the
     * group's constants; any other class returns false and is ignored by process.
     */
    public final boolean isFeedMessage(MessageWrapper mw) {

        IMessageClass<?> msgCls = mw.getMessageClass();

        if (msgCls instanceof InsertOddMessageClass ||
                msgCls instanceof UpdateOddMessageClass ||
                msgCls instanceof DeleteOddMessageClass ||
                msgCls instanceof InsertEventMessageClass ||
                msgCls instanceof UpdateEventMessageClass ||
                msgCls instanceof DeleteEventMessageClass ||
                msgCls instanceof InsertMatchMessageClass ||
                msgCls instanceof UpdateMatchMessageClass ||
                msgCls instanceof DeleteMatchMessageClass ||
                msgCls instanceof TTLRemoveMessageClass ||
                msgCls instanceof TTLRestoreMessageClass ||
                msgCls.id() == sportsGroup.ADMIN_REFRESH.id() ||
                msgCls.id() == sportsGroup.DATA_RESET.id() ||
                msgCls.id() == sportsGroup.SWITCH_FILTER_START.id() ||
                msgCls.id() == sportsGroup.SWITCH_FILTER_END.id() ||
                msgCls.id() == sportsGroup.FULLSNAPSHOT_START.id() ||
                msgCls.id() == sportsGroup.FULLSNAPSHOT_END.id() ||
                msgCls.id() == sportsGroup.SWITCH_FILTER_FAIL.id() ||
                msgCls.id() == sportsGroup.TTL_RESTORE_START.id() ||
                msgCls.id() == sportsGroup.TTL_RESTORE_END.id()
        ) {
            return true;
        }
        else {
            return false;
        }
    }

    public RecycleBin getRecycleBin() {
        return recycleBin;
    }
}
