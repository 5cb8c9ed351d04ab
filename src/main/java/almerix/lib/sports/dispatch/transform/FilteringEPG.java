/*
 * Turns dispatchable snapshot wrappers into outgoing messages for one endpoint group, keeping one
 * EndPointGroupCommandProcessor per stream name. submitForProcess and submitForPostProcess put a
 * wrapper's process() or postProcess() work on two separate named queues, and any failure other
 * than cancellation is logged. Each generate overload looks up the stream's processor, so
 * createEPGCP must have run for that stream first; otherwise the lookup yields null and the call
 * throws NullPointerException. setupFilter and teardownFilter bracket the data filter's lifecycle,
 * and cleanUp clears both queues.
 */
package almerix.lib.sports.dispatch.transform;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.core.TTLOutgoing;
import almerix.lib.sports.core.TTLType;
import almerix.lib.sports.datastructure.DeltaOutgoingImpl;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.dispatch.AbstractEPG;
import almerix.lib.sports.dispatch.FullSnapshotWrapper;
import almerix.lib.sports.dispatch.IDispatchableWrapper;
import almerix.lib.sports.dispatch.OutFactory;
import almerix.lib.sports.dispatch.PartialSnapshotWrapper;
import almerix.lib.sports.dispatch.SwitchFilterSnapshotWrapper;
import almerix.lib.sports.dispatch.TTLSnapshotWrapper;
import almerix.lib.sports.dispatch.UpdateFilterSnapshotWrapper;
import almerix.model.IDataFilter;
import almerix.model.IFilterEventDispatcher;
import almerix.model.IFilterEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilteringEPG extends AbstractEPG {

    private static Logger log = LoggerFactory.getLogger(FilteringEPG.class);

    /**
     * Null until setupFilter runs; teardownFilter returns early while it is still null.
     */
    private IDataFilter filter;

    /**
     * Concurrent map from stream name to its processor, filled by createEPGCP and read by every
     * generate overload.
     */
    private final Map<String, EndPointGroupCommandProcessor> processors;
    private OutFactory.EPGFactory factory;
    private MessageEncoder msgEncoder;

    @Inject
    public FilteringEPG(MessageEncoder msgEncoder, ScheduledExecutorService executor, SportsFeedMessageGroup grp, OutFactory.EPGFactory factory) {
        super(executor, grp);
        this.msgEncoder = msgEncoder;
        this.processors = new ConcurrentHashMap<>();
        this.factory = factory;
    }

    @Override
    public void submitForProcess(IDispatchableWrapper wrap) {
        // Process and post-process work use separate queues named from the TEPG_Q_TYPE templates;
        // cleanUp rebuilds the same two names to clear them.
        String queueName = generateQueueName(TEPG_Q_TYPE.PROCESS_WRAPPER.id());
        CompletableFuture<Void> f = submitToQueue(queueName, wrap, wrap.process());
        // The handler only logs, so the returned future completes normally even when the wrapper's
        // work fails.
        f.exceptionally(this::onException);
    }

    @Override
    public void submitForPostProcess(IDispatchableWrapper wrap) {
        String queueName = generateQueueName(TEPG_Q_TYPE.PROCESSS_SPECIAL_WRAPPER.id());
        CompletableFuture<Void> f = submitToQueue(queueName, wrap, wrap.postProcess());
        f = f.exceptionally(this::onException);
    }

    /**
     * Returning null lets the derived Void future complete normally; CancellationException is left
     * out of the log, while every other throwable is logged and swallowed.
     */
    public Void onException(Throwable e) {
        if (!(e instanceof CancellationException)) {
            log.error("Exception when dispatching snapshots to EPDs from FilteringEPG. ", e);
        }
        return null;
    }

    @Override
    public IDataFilter getFilter() {
        return this.filter;
    }

    private EndPointGroupCommandProcessor getProcessor(String stream) {
        return this.processors.get(stream);
    }

    @Override
    public void createEPGCP(String stream) {
        // Two threads can both pass this check and each build a processor; putIfAbsent keeps
        // whichever is stored first, and the other is dropped.
        if (this.processors.get(stream) == null) {
            EndPointGroupCommandProcessor epgcp = factory.createEPGCP(msgEncoder, this,stream);
            this.processors.putIfAbsent(stream, epgcp);
        }
    }

    @Override
    public void setupFilter(IDataFilter newFilter, IFilterEventListener listener, ScheduledExecutorService ses) {
        // The new filter is stored even when it is not runnable; the registration and rule steps
        // below run only for a runnable filter.
        this.filter = newFilter;
        if (this.filter.isRunnable()) {
            // Steps run in this order: the listener registers the dispatcher, the rules register
            // their events, the executor is set, and then the rules start. teardownFilter undoes
            // these in the reverse order.
            if (this.filter instanceof IFilterEventDispatcher) {
                listener.registerDispatcher((IFilterEventDispatcher)filter);
            }
            this.filter.registerAllEventsFromRules();
            this.filter.setExecutor(ses);
            this.filter.startAllRunnableRules();
        }
    }

    @Override
    public void teardownFilter() {
        if(filter == null) {
            return;
        }
        if (this.filter.isRunnable()) {
            this.filter.deregisterAllEventsFromRules();
            this.filter.stopAllRunnableRules();
            if (this.filter instanceof IFilterEventDispatcher) {
                IFilterEventDispatcher dispatcher = (IFilterEventDispatcher)this.filter;
                // The loop walks a copy, so any change deregisterDispatcher makes to the
                // dispatcher's own listener collection does not disturb the iteration.
                ArrayList<IFilterEventListener> registeredListeners = new ArrayList<>(dispatcher.registeredListeners());
                for (IFilterEventListener element : registeredListeners) {
                    element.deregisterDispatcher(dispatcher);
                }
            }
        }
    }

    /**
     * Each id is a format template with one %s placeholder, passed to generateQueueName to build a
     * queue name.
     */
    enum TEPG_Q_TYPE {
        PROCESS_WRAPPER("tepg-wrapper-processing:%s"),
        PROCESSS_SPECIAL_WRAPPER("tepg-special-wrapper-processing:%s");
        private final String id;
        TEPG_Q_TYPE(String id) {
            this.id = id;
        }
        public String id() {
            return id;
        }
    }

    @Override
    public Collection<Outgoing> generate(FullSnapshotWrapper wrapper) {
        String streamName = wrapper.getStream();
        EndPointGroupCommandProcessor processor = this.getProcessor(streamName);
        // A full snapshot goes whole to the stream's processor, which throws NullPointerException
        // if createEPGCP never ran for this stream.
        return processor.processFullSnapshot(wrapper);
    }

    @Override
    public Collection<Outgoing> generate(PartialSnapshotWrapper wrapper) {
        // TTL deltas take their own path; any other delta goes straight to the stream's processor.
        if (wrapper.getDelta() instanceof TTLOutgoing) {
            return generateTtl(wrapper);
        } else {
            // this is a normal update, process as usual
            String streamName = wrapper.getStream();
            EndPointGroupCommandProcessor processor = this.getProcessor(streamName);
            return processor.processPartialSnapshot(wrapper.getDelta());
        }
    }

    @Override
    public Collection<Outgoing> generate(TTLSnapshotWrapper ttlWrapper, boolean fullSnapshot) {
        String streamName = ttlWrapper.getStream();
        EndPointGroupCommandProcessor processor = this.getProcessor(streamName);
        return processor.processTTLSnapshot(ttlWrapper, fullSnapshot);
    }

    @Override
    public Collection<Outgoing> generate(SwitchFilterSnapshotWrapper wrapper) {
        String streamName = wrapper.getStream();
        EndPointGroupCommandProcessor processor = this.getProcessor(streamName);
        return processor.processSwitchFilterSnapshot(wrapper);
    }

    @Override
    public Collection<Outgoing> generate(UpdateFilterSnapshotWrapper wrapper) {
        String streamName = wrapper.getStream();
        EndPointGroupCommandProcessor processor = this.getProcessor(streamName);
        return processor.processUpdateFilterSnapshot(wrapper);
    }

    private Collection<Outgoing> generateTtl(PartialSnapshotWrapper wrapper) {
        TTLOutgoing outGng = (TTLOutgoing) wrapper.getDelta();
        // TTL messages in the ADMIN_REFRESH format produce an empty result, so nothing is sent for
        // them.
        if (outGng.msgType().isSameFormat(this.getSportsFeedGrp().ADMIN_REFRESH)) {
            // ignore refresh
            return Arrays.asList();
        }
        TTLType ttlType = outGng.getTtlType();
        // A REMOVE is passed on unchanged as a partial snapshot; every other TTL type is handled
        // as a restore.
        if (ttlType == TTLType.REMOVE) {
            EndPointGroupCommandProcessor processor = this.getProcessor(wrapper.getStream());
            return processor.processPartialSnapshot(wrapper.getDelta());
        } else {
            return generateTtlRestore(wrapper.getStream(), outGng);
        }
    }

    /**
     * A restore is replayed as three insert deltas built from the same after, before and delta
     * values, in match, event, odd order. The results are joined in that order: for example, 2
     * match outputs, 3 event outputs and 1 odd output give a list of 6.
     */
    private Collection<Outgoing> generateTtlRestore(String stream, TTLOutgoing outGng) {
        EndPointGroupCommandProcessor processor = this.getProcessor(stream);
        ArrayList<Outgoing> mwList = new ArrayList<>();
        mwList.addAll(processor.processPartialSnapshot(new DeltaOutgoingImpl(this.getSportsFeedGrp().DATA_INSERT_MATCH, outGng.after(), outGng.before(), outGng.delta())));
        mwList.addAll(processor.processPartialSnapshot(new DeltaOutgoingImpl(this.getSportsFeedGrp().DATA_INSERT_EVENT, outGng.after(), outGng.before(), outGng.delta())));
        mwList.addAll(processor.processPartialSnapshot(new DeltaOutgoingImpl(this.getSportsFeedGrp().DATA_INSERT_ODD, outGng.after(), outGng.before(), outGng.delta())));
        return mwList;
    }

    @Override
    public void cleanUp() {
        // The queue names are rebuilt exactly as the submit methods build them, so the same two
        // queues are cleared.
        String normalQueue = generateQueueName( TEPG_Q_TYPE.PROCESS_WRAPPER.id() );
        String specialQueue = generateQueueName( TEPG_Q_TYPE.PROCESSS_SPECIAL_WRAPPER.id() );
        workers.clear( normalQueue );
        workers.clear( specialQueue );
    }

}
