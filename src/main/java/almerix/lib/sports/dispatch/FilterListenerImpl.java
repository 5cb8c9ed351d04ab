package almerix.lib.sports.dispatch;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.sports.codec.FilterData;
import almerix.lib.sports.codec.FilterRequest;
import almerix.lib.sports.core.FSRepo;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.receive.StreamCommandProcessor;
import almerix.model.IDataFilter;
import almerix.model.IFilterEvent;
import almerix.model.IFilterEventListener;
import almerix.model.filter.event.FilterRequestUpdateEvent;
import almerix.utility.concurrent.worker.single.SharedExecutorWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterListenerImpl implements IFilterEventListener
{
  private static Logger log = LoggerFactory.getLogger(FilterListenerImpl.class);
  private SharedExecutorWorker<IFilterEvent, Void> filterEventWorker;
  private ScheduledExecutorService ses;
  private EPGCache epgCache;
  private StreamCommandProcessor scp;
  private IEndPointGroupManager epgm;

  @Inject
  public FilterListenerImpl(ScheduledExecutorService es, StreamCommandProcessor streamCommandProcessor)
  {
    filterEventWorker = new SharedExecutorWorker<>(es, this::handleFilterUpdatingEvent);
    this.ses = es;
    this.scp = streamCommandProcessor;
  }

  public void setEPGM(IEndPointGroupManager endPointGroupManager)
  {
    this.epgm = endPointGroupManager;
  }

  private Void handleFilterUpdatingEvent(IFilterEvent event)
  {
    if (!(event instanceof FilterRequestUpdateEvent)) return null;

    FilterRequestUpdateEvent filterRequestUpdateEvent = (FilterRequestUpdateEvent) event;

    IDataFilter oldFilter = filterRequestUpdateEvent.getOldFilter();
    IDataFilter newFilter = filterRequestUpdateEvent.getNewFilter();

    // The EPG with the old filter keeps working until the switch is done.
    // The switch filter request for its epds is queued on the old EPG's processing queue.
    IEndPointGroup tepg = epgCache.getEPG(oldFilter);
    Collection<IEndPointDispatcher> epds = tepg.getEPDs();
    FilterRequest req = new FilterRequest(new FilterData("", newFilter)); // Trick to get desired combination of epds and filter

    tepg.submitForProcessing(v -> {
      epgm.switchFilter(epds, req);
      return true;
      });

    return null;
  }

  private void addWrapper(String stream, IEndPointGroup epg, IDataFilter oldFilter)
  {
    FSRepo fsRepo = scp.getFSRepo(stream);
    try
    {
      fsRepo.freezeSnapshot(stream);

      // This will now be freezed, ready for the entire full snapshot for consummer.
      IndexedSnapshot rawSnapshot = fsRepo.getSnapshot(stream);

      IDispatchableWrapper sw = new UpdateFilterSnapshotWrapper(epg, stream, oldFilter, rawSnapshot);

      // Add the wrapper to the worker.
      epg.submitForProcess(sw);
    } finally
    {
      fsRepo.unFreezeSnapshot(stream);
    }
  }

  public void setupFilter(IEndPointGroup epg , IDataFilter filter)
  {
    // Clean up old grp.
    teardownFilter(epg);
    // Transplants new filter.
    epg.setupFilter(filter, this, ses);
  }

  public void teardownFilter(IEndPointGroup epg)
  {
    epg.teardownFilter();
  }

  @Subscribe
  public void handlerFilterEvent(IFilterEvent event)
  {
    // filterEventWorker will be invoked out of the signaller's thread.
    filterEventWorker.submit(event).exceptionally(this::onException);
  }

  public Void onException(Throwable e)
  {
    log.error("Exception when handling FilterEvent. ", e);
    
    return null;
  }

  void setEpgCache(EPGCache epgCache)
  {
    this.epgCache = epgCache;
  }

  public SharedExecutorWorker<IFilterEvent, Void> getFilterEventWorker()
  {
    return filterEventWorker;
  }

  public ScheduledExecutorService getSes()
  {
    return ses;
  }

  public EPGCache getEpgCache()
  {
    return epgCache;
  }
}
