package almerix.lib.sports.dispatch;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import almerix.lib.sports.codec.FilterRequest;
import almerix.lib.sports.core.FSRepo;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.lib.sports.datastructure.OutgoingImpl;
import almerix.lib.sports.dispatch.relay.RelayEPG;
import almerix.lib.sports.dispatch.transform.FilteringEPG;
import almerix.lib.sports.receive.StreamCommandProcessor;
import almerix.model.IDataFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class creates and registers/deregisters
 * EndPointDispatchers to their correspoonding EndPointGroups.
 */
@Singleton // can be singleton as long as it does not hold any stateful info
public class EndPointGroupManager implements IEndPointGroupManager
{

  private static Logger log = LoggerFactory.getLogger(EndPointGroupManager.class);

  private StreamCommandProcessor scp;

  private EPGCache cache;

  /**
   * Hands this manager to the cache's filter listener during construction, so the listener can
   * reach it as soon as injection builds the manager.
   */
  @Inject
  public EndPointGroupManager(StreamCommandProcessor scp, EPGCache cache)
  {
    this.scp = scp;
    this.cache = cache;
    this.cache.getFilterListenerImpl().setEPGM(this);
  }

  @Override
  public void switchFilter(IEndPointDispatcher epd, FilterRequest filterRequest)
  {
    switchFilter(Arrays.asList(epd), filterRequest);
  }

  /**
   * Dispatchers are grouped by stream, and each stream is then answered or switched on its own. An
   * empty collection does nothing, and every stream reuses the one request id.
   */
  @Override
  public void switchFilter(Collection<IEndPointDispatcher> epds, FilterRequest filterRequest)
  {
    // Group Epds according to stream, this is mainly so that we can make fs repo lock operation per stream.
    // If the request does change the filter, we have the repo locked while its being processed.

    Map<String, List<IEndPointDispatcher>> streamToDispatchers =
        epds.stream().collect(Collectors.groupingBy(
            IEndPointDispatcher::getStream,
            Collectors.mapping(Function.identity(), Collectors.toList())));

    for (Map.Entry<String, List<IEndPointDispatcher>> entry : streamToDispatchers.entrySet())
    {
      String stream = entry.getKey();
      List<IEndPointDispatcher> currEpds = entry.getValue();
      int requestId = filterRequest.getRequestId();
      // Create the new group of EPDispatchers
      IDataFilter newFilter = filterRequest.getFilterData() != null ? filterRequest.getFilterData().getFilter() : null;

      // Get old EPG info to determine EPG to remove from and next move.
      IEndPointDispatcher sampleEpd = currEpds.get(0);
      // The old group is read from the first dispatcher only, so every dispatcher of a stream must
      // sit in the same group.
      IEndPointGroup oldGrp = cache.getEPG(sampleEpd);

      // See if filter requested is same. This is important for the RelayEPG case, not great to test against reference but  that's all we have right now
      if(oldGrp instanceof RelayEPG && newFilter == null)
      {
        log.info("Submiting a request to switch from null filter to null filter.");
        // Inform no need to switch, report failure. Need the EPG instance for adding to its message processing queue
        sendSwitchFilterFailMsg(oldGrp, stream, currEpds, requestId);
        // Skip the rest.
        continue;
      }

      // A null new filter never equals an existing filter, so a filtering group asked to switch to
      // null still goes on to switch.
      if(oldGrp instanceof FilteringEPG && oldGrp.getFilter().equals(newFilter))
      {
        IDataFilter oldFilter = oldGrp.getFilter();
        log.info("FilteringEPG submits a request to switch to same filter.{} {}", oldFilter, newFilter);
        sendSwitchFilterFailMsg(oldGrp, stream, currEpds, requestId);
        continue;
      }

      // Only have the new group created when needed, we dont want to have a switch filter request
      // triggering new filter creation if no epd is going to switch.
      IEndPointGroup newGrp = null;
      List<IEndPointDispatcher> switchingEpds = new ArrayList<>();

      for (IEndPointDispatcher epd : currEpds)
      {
        // A dispatcher still in an earlier switch gets its own fail message and stays in its old
        // group, while the rest of the stream goes ahead.
        if(epd.isSwitchingFilters())
        {
          log.error("Already switching filters.");
          // Inform already switching filters. Previous request is still not finishing?
          sendSwitchFilterFailMsg(oldGrp, stream, Arrays.asList(epd), requestId);
          continue;
        }

        log.trace("newFilter for {}-{} \n{}", epd.getStream(), epd.id(), newFilter);

        // If every dispatcher is skipped, no group is created and the check below skips the freeze
        // entirely.
        if(newGrp == null)
        {
          // Lazy init to avoid filter refcount triggered by switch filter that doesn't change filter
          newGrp = cache.createEPG(newFilter, stream);
        }

        // Keeps track of old epg (where it is coming from).
        epd.setOldEPG(oldGrp);

        // Not receiving relevant deltas until RelevantDeltaWrapper is processed.
        epd.setReceivingRelevantDeltaFromNewEPG(false);
        // Mark as switching starts.
        epd.setSwitchingFilters(true);
        // These flags are reset before the dispatcher joins the new group, so output from that
        // group goes to the idle queue until the relevant delta wrapper runs.
        epd.setDispatchedSwitchFilterDeltas(false);
        // Switch conceptual input queue to idle queue.
        epd.switchInputQueueToIdleQueue();

        // Add the epd to the new epg.
        newGrp.addEPD(epd);
        epd.setNewEPG(newGrp);
        switchingEpds.add(epd);
      }

      // Nothing switched on this stream, so there is no snapshot to send.
      if(newGrp == null) continue;

      // Freeze the repo so no new deltas come in while the switch filter snapshot
      // and the relevant delta wrapper are submitted.
      FSRepo fsRepo = scp.getFSRepo(stream);
      try
      {
        // Connected times, the switch snapshot and the relevant delta wrapper must all be
        // submitted while frozen. Unfreezing in finally keeps an exception from leaving the stream
        // frozen.
        fsRepo.freezeSnapshot(stream);

        for (IEndPointDispatcher epd : switchingEpds)
        {
          // Compute the cutoff time before sending anything for processing.
          newGrp.setEpdConnectedTime(epd, System.currentTimeMillis());
        }

        // The switch snapshot goes on the old group's queue, and the relevant delta wrapper goes
        // on the new group's queue.
        pushSwitchFilterWrapper(oldGrp, newGrp, switchingEpds, stream, requestId);

        IDispatchableWrapper wrapper = new RelevantDeltaWrapper(newGrp, stream, switchingEpds);
        newGrp.submitForProcess(wrapper);
      } finally
      {
        fsRepo.unFreezeSnapshot(stream);
      }
    }
  }

  /**
   * The failure is sent through the group's own queue, so it keeps its order with that group's
   * other output.
   */
  private void sendSwitchFilterFailMsg(IEndPointGroup epg, String stream, Collection<IEndPointDispatcher> epds, int requestId)
  {
    Outgoing switchFilterFail = new OutgoingImpl(epg.getSportsFeedGrp().SWITCH_FILTER_FAIL, requestId);
    Outgoing switchFilterFailDataMessageWrapper = new DataMessageWrapper(switchFilterFail, switchFilterFail.msgType());
    IDispatchableWrapper switchFilterFailWrapper = new IndicatorWrapper(switchFilterFailDataMessageWrapper, epg, stream, epds);
    epg.submitForProcess(switchFilterFailWrapper);
  }

  @Override
  public void registerEPD(IEndPointDispatcher epd, IDataFilter filter)
  {
    // A dispatcher already in a group is rejected with an exception. This check runs outside the
    // lock below.
    if (cache.getEPG(epd) != null) throw new EPDispatcherException("EPD already exists in a group." + "Id: " + epd.id() + " Stream: " + epd.getStream());

    IEndPointGroup epg;
    // Holding the cache lock keeps group creation and adding the dispatcher together as one step.
    synchronized (cache)
    {
      epg = cache.createEPG(filter, epd.getStream());
      epg.addEPD(epd);
    }
    // Set the new EPG here, because we are adding the dispatcher to the epg as a new subscriber
    // and the incoming full snapshot should be treated as coming from the new EPG.
    epd.setNewEPG(epg);

    // Have the snapshot sent to the relevant epd in epd's stream
    pushFullSnapshotWrapper(epg, epd);
  }

  @Override
  public void deregisterEPD(IEndPointDispatcher epd)
  {
    // The dispatcher is removed from every group, and each group is offered for destruction.
    // Cleanup runs last.
    Collection<IEndPointGroup> grps = cache.getEPGs(epd);

    grps.forEach(grp -> {
      grp.removeEPD(epd);
      cache.destroyEPG(grp);
    });

    epd.cleanup();
  }
  
  private void pushFullSnapshotWrapper(IEndPointGroup epg, IEndPointDispatcher epd)
  {
    String stream = epd.getStream();
    
    // This runs only when the initialization future completes normally. If it completes
    // exceptionally, no snapshot is sent.
    epd.isInitialized().thenRun(() -> {
      FSRepo fsRepo = scp.getFSRepo(stream);
      try
      {
        fsRepo.freezeSnapshot(stream);

        // Compute the cut off time before sending anything for processing.
        epg.setEpdConnectedTime(epd, System.currentTimeMillis());

        // This will now be freezed, ready for the entire full snapshot for consummer.
        IndexedSnapshot rawSnapshot = fsRepo.getSnapshot(stream);

        // Submit the full snapshot to the epg's worker queue while the repo is frozen,
        // so no new deltas go into the queue before the full snapshot, keeping
        // snapshot to live deltas ordering.
        IDispatchableWrapper sw = new FullSnapshotWrapper(epg, stream, epd, rawSnapshot);
        // The full snapshot is queued before the relevant delta wrapper, so the dispatcher sees
        // the snapshot first and live deltas after.
        epg.submitForProcess(sw);

        IDispatchableWrapper wrapper = new RelevantDeltaWrapper(epg, epd.getStream(), Arrays.asList(epd));
        epg.submitForProcess(wrapper);
      } finally
      {
        fsRepo.unFreezeSnapshot(stream);
      }
    });
  }

  private void pushSwitchFilterWrapper(IEndPointGroup oldGrp, IEndPointGroup newGrp, Collection<IEndPointDispatcher> epds, String stream, int requestId)
  {
    FSRepo fsRepo = scp.getFSRepo(stream);
    // This is called while the stream is frozen, so the snapshot matches the cutoff times already
    // set.
    IndexedSnapshot rawSnapshot = fsRepo.getSnapshot(stream);
    
    IDataFilter oldDataFilter = null;
    // Only filtering groups are asked for a filter, since other groups may keep the default
    // getFilter, which throws.
    if (oldGrp instanceof FilteringEPG){
      oldDataFilter = oldGrp.getFilter();
    }

    IDispatchableWrapper sw = new SwitchFilterSnapshotWrapper(oldGrp, newGrp, stream, epds, oldDataFilter, rawSnapshot, cache, requestId);
    oldGrp.submitForProcess(sw);
  }
  
  public EPGCache getCache()
  {
    return cache;
  }
}
