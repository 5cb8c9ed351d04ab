/*
 * Gives clients a view of the in-memory stream's matches, narrowed to one match class and an
 * optional data filter. The view also manages delta handlers. Each registered handler gets its own
 * MemoryDispatcher from the factory, which is registered with the group manager under the current
 * filter and remembered in a map so it can be deregistered later. A FilterRequestUpdateEvent swaps
 * in a new filter. cleanUp releases every handler's dispatcher and the filter's event
 * registration.
 */
package almerix.lib.sports.client;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;
import almerix.lib.feed.core.Snapshot;
import almerix.lib.sports.core.FSRepo;
import almerix.lib.sports.dispatch.IEndPointDispatcher;
import almerix.lib.sports.dispatch.IEndPointGroupManager;
import almerix.lib.sports.receive.StreamCommandProcessor;
import almerix.model.IDataFilter;
import almerix.model.IFilterEvent;
import almerix.model.IFilterEventDispatcher;
import almerix.model.IFilterEventListener;
import almerix.model.filter.FilterableSnapshot;
import almerix.model.filter.event.FilterRequestUpdateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedView<M extends IBetMatch> implements IFilterEventListener {

    private static Logger log = LoggerFactory.getLogger(FeedView.class);

    private FSRepo fsRepo;
    private almerix.lib.sports.client.MemoryDispatcherFactory factory;
    private IEndPointGroupManager epgm;
    private IDataFilter filter;
    private Class<M> matchClass;

    /**
     * Maps each registered handler to the dispatcher created for it, so unregister and cleanUp can
     * hand that same dispatcher back to the group manager.
     */
    Map<DeltaEventHandler,IEndPointDispatcher> handlers;

    @Inject
    @SuppressWarnings("unchecked")
    public FeedView(IEndPointGroupManager epgm,  MemoryDispatcherFactory factory, StreamCommandProcessor scp) {
        // The injected view accepts every IBetMatch, and the unchecked cast lets M stand for that
        // base type.
        this.matchClass = (Class<M>) IBetMatch.class;
        this.factory = factory;
        // Matches are always read from the memory stream's repository, and child views reuse this
        // same repository.
        this.fsRepo = scp.getFSRepo(MemoryDispatcher.MEMORY_STREAM);
        this.epgm = epgm;
        handlers = new HashMap<>();
    }

    /**
     * Child views share the parent's factory, repository and group manager but start with their
     * own empty handler map.
     */
    FeedView(FeedView<?> parent, IDataFilter filter, Class<M> mclass){
        this.factory = parent.factory;
        this.fsRepo = parent.fsRepo;
        this.epgm = parent.epgm;
        handlers = new HashMap<>();
        // The null check is needed because setFilter dereferences the filter, and a null filter
        // leaves the view unfiltered.
        if(filter!=null)
            setFilter(filter);
        this.matchClass = mclass;
    }

    protected void setFilter(IDataFilter filter) {
        this.filter = filter;
        // Only a runnable filter that is also an IFilterEventDispatcher is passed to
        // registerDispatcher; any other filter is just stored.
        if(filter.isRunnable() && (filter instanceof  IFilterEventDispatcher))
            registerDispatcher((IFilterEventDispatcher) filter);
    }

    public void cleanUp() {
        // The keys are copied first because unregister removes entries from handlers, and
        // iterating the map itself would risk a ConcurrentModificationException.
        Collection<DeltaEventHandler> registeredHandlers = new ArrayList<>(handlers.keySet());// To avoid concurrency exception
        registeredHandlers.stream().forEach(this::unregister);

        // Uses the same condition as setFilter, so only a filter that was registered is
        // deregistered.
        if(filter!=null && filter.isRunnable() && filter instanceof IFilterEventDispatcher)
            deregisterDispatcher((IFilterEventDispatcher) filter);
    }

    public ISnapshot<M> snapshot() {
        try{
            // Keeps only matches that are instances of matchClass; for the injected view that
            // class is IBetMatch, so every match stays.
            Collection<M> matches  = (Collection<M>) fsRepo.getSnapshot().matches().parallelStream()
                    .filter( m -> matchClass.isInstance(m)).collect(Collectors.toList());
            if(filter == null)
                return new Snapshot<M>(matches);
            else
                return new FilterableSnapshot<M>(matches, filter);
        }  catch(Exception exp){
            log.error("Exception while getting feedview snapshot",exp);
            // Callers receive null on any failure instead of an exception and must check for it.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends IBetEvent,R extends IBetRecord> void register(DeltaEventHandler<M,E,R> handler) {
        // A duplicate is logged and ignored, so each handler, compared by equals and hashCode, has
        // at most one dispatcher.
        if(handlers.containsKey(handler)) {
            log.error("Handler already registered.");
            return;
        }
        MemoryDispatcher<M> disp = (MemoryDispatcher) factory.createEPD((DeltaEventHandler) handler);
        disp.setMatchClass(this.matchClass);
        // The dispatcher is registered with the filter in force now.
        epgm.registerEPD(disp,this.filter);
        handlers.put(handler,disp);
    }

    public <E extends IBetEvent,R extends IBetRecord> void unregister(DeltaEventHandler<M,E,R> handler) {
        // An unknown or already removed handler yields null, so a second call does nothing.
        IEndPointDispatcher disp = handlers.remove(handler);
        if(disp!=null)
            epgm.deregisterEPD(disp);
    }

    @Override
    @Subscribe
    public void handlerFilterEvent(IFilterEvent event) {
        if(!(event instanceof FilterRequestUpdateEvent ))
            return;
        FilterRequestUpdateEvent filterRequestUpdateEvent = (FilterRequestUpdateEvent) event;
        IDataFilter oldFilter = filterRequestUpdateEvent.getOldFilter();
        // The old filter is deregistered under the same condition setFilter used, before the new
        // filter replaces it.
        if(oldFilter.isRunnable() && (oldFilter instanceof IFilterEventDispatcher))
            deregisterDispatcher((IFilterEventDispatcher) oldFilter);

        IDataFilter newFilter = filterRequestUpdateEvent.getNewFilter();
        this.setFilter(newFilter);
    }

    public IDataFilter getFilter() {
        return filter;
    }
}
