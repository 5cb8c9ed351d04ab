/*
 * Holds the endpoint dispatchers of one endpoint group, grouped by stream, and turns each incoming
 * message into a wrapper passed to submitForProcess. It owns a group of named worker queues on a
 * shared executor; each queue name is made unique by a random per-instance id. It also keeps a
 * chain of processing steps that is held back until setInitialized completes it. For each
 * dispatcher it records a connection time.
 */
package almerix.lib.sports.dispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;

import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.datastructure.TTLDelta;
import almerix.utility.concurrent.worker.single.SharedExecutorWorkerGroup;

public abstract class AbstractEPG implements IEndPointGroup
{
    /**
     * Maps a stream name to its dispatchers. An entry exists only while it holds at least one
     * dispatcher, because removeEPD drops a group once it is emptied.
     */
    private Map<String, DispatchersGroup> dispatchers;
    protected SharedExecutorWorkerGroup<IDispatchableWrapper, Void> workers;
    private SportsFeedMessageGroup grp;
    private final String id;
    private CompletableFuture<Boolean> initialized;
    private CompletableFuture<Boolean> processingFuture;
    private Map<IEndPointDispatcher, Long> dispatchersAddedTime;

    public AbstractEPG(ScheduledExecutorService executor, SportsFeedMessageGroup grp)
    {
        workers = new SharedExecutorWorkerGroup<>(executor);
        this.grp = grp;
        dispatchers = new ConcurrentHashMap<String, DispatchersGroup>();
        id = UUID.randomUUID().toString();
        dispatchersAddedTime = new ConcurrentHashMap<IEndPointDispatcher, Long>();

        initialized = new CompletableFuture<>();
        // The processing chain starts at initialized itself, so steps added through
        // submitForProcessing wait for setInitialized.
        processingFuture = initialized;
    }

    @Override
    public void process(String stream, Outgoing snapshot)
    {
        // Three kinds of message: indicators, TTL restores, and everything else, which must be a
        // DeltaOutgoing for the cast below to succeed.
        if (grp.isIndicatorMessage(snapshot.msgType()))
        {
            IDispatchableWrapper indicatorWrapper = new IndicatorWrapper(snapshot, this,
                stream);
            submitForProcess(indicatorWrapper);
        }
        else if (snapshot.msgType() == grp.TTL_RESTORE)
        {
            TTLDelta ttlDelta = (TTLDelta) snapshot;
            // A TTL restore is wrapped from its after and delta snapshots plus the time the TTL
            // removed it.
            IDispatchableWrapper ttlWrapper = new TTLSnapshotWrapper(ttlDelta.after(),
                ttlDelta.delta(), this, stream, ttlDelta.getTTLRemovedTime());
            submitForProcess(ttlWrapper);
        }
        else
        {
            DeltaOutgoing deltaSnapshot = (DeltaOutgoing) snapshot;
            IDispatchableWrapper partialWrapper = new PartialSnapshotWrapper(
                deltaSnapshot, this, stream);
            submitForProcess(partialWrapper);
        }
    }

    @Override
    public synchronized void addEPD(IEndPointDispatcher epd)
    {
        DispatchersGroup dispGrp = dispatchers.get(epd.getStream());
        if (dispGrp == null)
        {
            // The group is read back from the map after putIfAbsent, so the dispatcher always
            // lands in the stored group.
            dispatchers.putIfAbsent(epd.getStream(), new DispatchersGroup(epd.getStream()));
        }
        // A newly added dispatcher reads as connected at Long.MAX_VALUE until setEpdConnectedTime
        // stores a real time.
        setEpdConnectedTime(epd, Long.MAX_VALUE);
        dispatchers.get(epd.getStream()).addEpd(epd);
    }

    @Override
    public synchronized void removeEPD(IEndPointDispatcher epd)
    {
        DispatchersGroup dispGrp = dispatchers.get(epd.getStream());
        if (dispGrp != null)
        {
            dispGrp.removeEpd(epd);
            dispatchersAddedTime.remove(epd);
            if (dispGrp.isEmpty())
            {
                dispatchers.remove(epd.getStream());
            }
        }
    }

    @Override
    public long getEpdConnectedTime(IEndPointDispatcher epd)
    {
        // Unboxes the stored Long, so a dispatcher that was never added, or was already removed,
        // throws NullPointerException.
        return dispatchersAddedTime.get(epd);
    }

    @Override
    public void setEpdConnectedTime(IEndPointDispatcher epd, long timeInMillis)
    {
        dispatchersAddedTime.put(epd, timeInMillis);
    }

    @Override
    public boolean hasEPD(String stream, String id)
    {
        DispatchersGroup dispGrp = dispatchers.get(stream);
        if (dispGrp == null)
        {
            return false;
        }
        if (dispGrp.get(id) == null)
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean isEmpty()
    {
        return dispatchers.isEmpty();
    }

    @Override
    public Collection<IEndPointDispatcher> getEPDs(String stream)
    {
        DispatchersGroup dispGrp = dispatchers.get(stream);
        if (dispGrp == null)
        {
            // Returns an empty fixed-size list when the stream has no dispatchers, so callers can
            // iterate without a null check.
            return Arrays.asList(new IEndPointDispatcher[0]);
        }
        return dispGrp.getAll();
    }

    @Override
    public Collection<IEndPointDispatcher> getEPDs()
    {
        // Copies into a fresh list, so the result is not affected by later adds or removes.
        List<IEndPointDispatcher> result = new ArrayList<>();
        getStreams().forEach(stream ->
        {
            result.addAll(getEPDs(stream));
        });
        return result;
    }

    @Override
    public Collection<String> getStreams()
    {
        // This is the map's live key view and follows later adds and removes.
        return dispatchers.keySet();
    }

    @Override
    public SportsFeedMessageGroup getSportsFeedGrp()
    {
        return grp;
    }

    public CompletableFuture<Void> submitToQueue(String queueName,
        IDispatchableWrapper wrapper, Consumer<Void> fn)
    {
        // The wrapper is queued under queueName. The callback ignores the worker's argument, calls
        // fn with null, and returns null to match the Void result.
        return workers.submit(queueName, wrapper, arg ->
        {
            fn.accept(null);
            return null;
        });
    }

    protected String generateQueueName(String queueName)
    {
        // queueName is a format pattern filled with this group's UUID; for example "epg-%s"
        // becomes epg- followed by the id. A pattern with no placeholder leaves the id out.
        return String.format(queueName, id);
    }

    @Override
    public void submitForProcessing(Function<Boolean, Boolean> process)
    {
        // Each step receives the previous step's Boolean; the first step gets the value passed to
        // setInitialized. If a step throws, every later step is skipped and the chain stays
        // failed.
        processingFuture = processingFuture.thenApply(process);
    }

    @Override
    public void setInitialized(boolean value)
    {
        // Only the first call has any effect, because a completed future is not completed again.
        initialized.complete(value);
    }
}
