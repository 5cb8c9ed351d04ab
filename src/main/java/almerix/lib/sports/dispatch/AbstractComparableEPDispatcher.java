/*
 * Dispatches outgoing feed messages for one stream through two workers that share an executor, and
 * only one of them carries the dispatchMessages handler at a time. Messages for the current pass
 * go to the worker that holds the handler. Messages for the next pass go to the other, idle
 * worker. When the handling worker reaches an _EndQueueIndicator, the handler moves across and the
 * two workers swap roles. The same indicator can close a filter switch. Subclasses supply
 * handleMessage and the identity id() used for ordering and equality.
 */
package almerix.lib.sports.dispatch;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.ConvertedMsg;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.utility.concurrent.worker.single.SharedExecutorWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractComparableEPDispatcher implements IEndPointDispatcher
{
    private static Logger log = LoggerFactory.getLogger(AbstractComparableEPDispatcher.class);
    private String streamName;
    private AtomicBoolean readyToDispatch;
    private AtomicBoolean isSwitchingFilters;
    private AtomicBoolean isReceivingRelevantDeltaFromNewEPG;
    private AtomicBoolean hasDispatchedSwitchFilterDeltas;
    private IEndPointGroup oldEPG;
    private IEndPointGroup newEPG;

    /**
     * Target of submitToInputQueue. It stays bound to the same worker object even after a swap,
     * until switchInputQueueToIdleQueue re-points it.
     */
    private SharedExecutorWorker<Outgoing, Void> inputWorker;
    private SharedExecutorWorker<Outgoing, Void> newWorker;
    private SharedExecutorWorker<Outgoing, Void> oldWorker;
    protected SportsFeedMessageGroup grp;

    public AbstractComparableEPDispatcher(String streamName, SportsFeedMessageGroup grp,
        ScheduledExecutorService es)
    {
        this.streamName = streamName;
        this.grp = grp;
        readyToDispatch = new AtomicBoolean(false);
        isSwitchingFilters = new AtomicBoolean(false);
        isReceivingRelevantDeltaFromNewEPG = new AtomicBoolean(false);
        // Init as true so doesn't get stuck in flipped state IF no previous switch filters
        // had happened
        hasDispatchedSwitchFilterDeltas = new AtomicBoolean(true);
        oldEPG = null;
        newEPG = null;

        // newWorker starts without a handler and oldWorker starts with one, so newWorker is the
        // idle worker at construction and the input queue below binds to it.
        newWorker = new SharedExecutorWorker<>(es);
        oldWorker = new SharedExecutorWorker<Outgoing, Void>(es,
            this::dispatchMessages);
        inputWorker = getIdleWorker();
    }

    @Override
    public String getStream()
    {
        return streamName;
    }

    @Override
    public int compareTo(IEndPointDispatcher dispatcher)
    {
        // Ordering, equality and hash all come from id(), so two distinct dispatcher objects, even
        // of different subclasses, are equal when their ids match.
        return id().compareTo(dispatcher.id());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof AbstractComparableEPDispatcher)
        {
            return id().equals(((AbstractComparableEPDispatcher) obj).id());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return id().hashCode();
    }

    @Override
    public void submitToInputQueue(Outgoing out)
    {
        // exceptionally sends any failure to onException, whose null return lets the derived
        // future complete normally.
        inputWorker.submit(out).exceptionally(this::onException);
    }

    @Override
    public synchronized void submitToDispatchingQueue(Outgoing out)
    {
        getHandlingWorker().submit(out).exceptionally(this::onException);
    }

    @Override
    public void submitToIdleQueue(Outgoing out)
    {
        getIdleWorker().submit(out).exceptionally(this::onException);
    }

    @Override
    public Void onException(Throwable e)
    {
        // A CancellationException is dropped silently; every other failure is logged.
        if (!(e instanceof CancellationException))
        {
            log.error(
                "Exception when dispatching outgoing messages to dispatchers. ", e);
        }

        return null;
    }

    @Override
    public void switchInputQueueToIdleQueue()
    {
        // Picks whichever worker is idle now. After a swap this is the worker that used to handle,
        // so new input goes to the worker that only handles after the next end indicator.
        inputWorker = getIdleWorker();
    }

    private synchronized void swapHandler()
    {
        // Both workers are looked up before anything changes, because once the handler is removed
        // both would read as idle. Example: with oldWorker handling, its handler is removed and
        // set on newWorker; the next swap moves it back.
        SharedExecutorWorker<Outgoing, Void> handlingWorker = getHandlingWorker();
        SharedExecutorWorker<Outgoing, Void> idleWorker = getIdleWorker();

        handlingWorker.removeDefaultHandler();
        idleWorker.setDefaultHandler(this::dispatchMessages);
    }

    // Get the worker that has a handler set and is handling messages, or null if none
    private SharedExecutorWorker<Outgoing, Void> getHandlingWorker()
    {
        // newWorker is checked first; while exactly one worker has a handler, the order of the
        // checks makes no difference.
        if (newWorker.getDefaultHandler() != null)
        {
            return newWorker;
        }
        else if (oldWorker.getDefaultHandler() != null)
        {
            return oldWorker;
        }
        return null;
    }

    // Get the worker without a handler that only queues messages, or null if none
    private SharedExecutorWorker<Outgoing, Void> getIdleWorker()
    {
        if (newWorker.getDefaultHandler() == null)
        {
            return newWorker;
        }
        else if (oldWorker.getDefaultHandler() == null)
        {
            return oldWorker;
        }
        return null;
    }

    @Override
    public void readyToDispatch()
    {
        readyToDispatch.set(true);
    }

    @Override
    public void notReadyToDispatch()
    {
        readyToDispatch.set(false);
    }

    @Override
    public boolean isReadyToDispatch()
    {
        return readyToDispatch.get();
    }

    @Override
    public void cleanup()
    {
        // Clears both workers, whatever role each holds at the moment.
        newWorker.clear();
        oldWorker.clear();
    }

    @Override
    public void submitEndQueueIndicatorToDispatchingQueue(boolean switchFilterCompleted)
    {
        // The indicator travels through the handling worker like any message, and dispatchMessages
        // acts on it when it is reached.
        submitToDispatchingQueue(new _EndQueueIndicator(switchFilterCompleted));
    }

    private Void dispatchMessages(Outgoing out)
    {
        if (out instanceof _EndQueueIndicator)
        {
            // The handler is moved from inside the handling worker's own dispatch call, so the
            // other worker takes over dispatching from here.
            swapHandler();
            if (((_EndQueueIndicator) out).isSwitchFilterCompleted())
            {
                setDispatchedSwitchFilterDeltas(true);
                // Set to false if we did all the SF deltas
                // And only then if we have already received the relevant deltas from
                // the new EPG
                if (isReceivingRelevantDeltaFromNewEPG())
                {
                    setSwitchingFilters(false);
                }
            }
            // The indicator is consumed here and never reaches handleMessage. This matters because
            // its snapshot accessors throw.
            return null;
        }
        handleMessage(out);
        return null;
    }

    /**
     * Called by dispatchMessages for every message that is not an end indicator.
     */
    protected abstract void handleMessage(Outgoing out);

    @Override
    public void setSwitchingFilters(boolean value)
    {
        isSwitchingFilters.set(value);
    }

    @Override
    public boolean isSwitchingFilters()
    {
        return isSwitchingFilters.get();
    }

    @Override
    public boolean isReceivingRelevantDeltaFromNewEPG()
    {
        return isReceivingRelevantDeltaFromNewEPG.get();
    }

    @Override
    public void setReceivingRelevantDeltaFromNewEPG(boolean value)
    {
        isReceivingRelevantDeltaFromNewEPG.set(value);
    }

    @Override
    public boolean hasDispatchedSwitchFilterDeltas()
    {
        return hasDispatchedSwitchFilterDeltas.get();
    }

    @Override
    public void setDispatchedSwitchFilterDeltas(boolean value)
    {
        hasDispatchedSwitchFilterDeltas.set(value);
    }

    @Override
    public synchronized void setOldEPG(IEndPointGroup epg)
    {
        oldEPG = epg;
    }

    @Override
    public IEndPointGroup getOldEPG()
    {
        return oldEPG;
    }

    @Override
    public synchronized void setNewEPG(IEndPointGroup epg)
    {
        newEPG = epg;
    }

    @Override
    public IEndPointGroup getNewEPG()
    {
        return newEPG;
    }

    /**
     * Marker placed in a dispatch queue to show where the handler should move. It carries no data,
     * so every snapshot accessor throws, and getConverted only returns ORIGINAL.
     */
    public static class _EndQueueIndicator implements DeltaOutgoing
    {
        /**
         * True when this indicator also ends the dispatching of switch-filter deltas. In that case
         * reaching it marks those deltas as dispatched.
         */
        private boolean switchFilterCompleted;

        public _EndQueueIndicator(boolean switchFilterCompleted)
        {
            this.switchFilterCompleted = switchFilterCompleted;
        }

        public boolean isSwitchFilterCompleted()
        {
            return switchFilterCompleted;
        }

        @Override
        public IMessageClass<?> msgType()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexedSnapshot after()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexedSnapshot delta()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public IndexedSnapshot before()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public ConvertedMsg getConverted()
        {
            return ConvertedMsg.ORIGINAL;
        }
    }
}
