package almerix.lib.sports.dispatch;

import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

import almerix.lib.sports.core.FSRepo;
import almerix.lib.sports.core.ISnapshotHandler;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.model.IDataFilter;
import almerix.model.IFilterEventListener;

/**
 * Abstracts how each EndPointGroup should register itself to its mother stream, 
 * receive snapshots/deltas and processes them accordingly. It also abstracts 
 * how the snapshot/delta is processed for a general client.
 * 
 * The implementation of the snapshot/delta manipulation will be up to 
 * the inheriting classes.
 * 
 * @see almerix.lib.sports.dispatch.relay.RelayEPG
 * @see almerix.lib.sports.dispatch.transform.FilteringEPG
 */
public interface IEndPointGroup extends ISnapshotHandler
{
  // Name of the worker group that runs the end point groups
  final static String EPG_WORKER_GRP = "sports-epg-worker";

  /**
   * Supplies message types such as SWITCH_FILTER_FAIL for replies built on this group's queue.
   */
  SportsFeedMessageGroup getSportsFeedGrp();
  
  boolean hasEPD(String stream, String id);
  
  void addEPD(IEndPointDispatcher epd);
  void removeEPD(IEndPointDispatcher epd);

  boolean isEmpty();
  
  /**
   * DIfferent snapshot handlers can only submit work to their own element dispatchable wrapper queue.
   * @param wrapper
   */
  void submitForProcess(IDispatchableWrapper wrapper);
  
  void submitForPostProcess(IDispatchableWrapper wrapper);
  
  void submitForProcessing(Function<Boolean, Boolean> task);
  
  // Used to signal that snapshot has been processed.
  void setInitialized(boolean initialized);
  
  /*
   * Returns a collection of EndPointDispatchers (each of which a client/base connection is tied to) based on 
   * stream name.
   */
  Collection<IEndPointDispatcher> getEPDs(String stream);
  
  Collection<IEndPointDispatcher> getEPDs();
  
  /**
   * The connected time is set while the stream's repo is frozen, so it acts as the cutoff between
   * the snapshot and later deltas.
   */
  long getEpdConnectedTime(IEndPointDispatcher epd);
  void setEpdConnectedTime(IEndPointDispatcher epd, long time);
    
  Collection<String> getStreams();
  
  /**
   * Registering with the repo as a snapshot handler is what feeds deltas to this group. The stop
   * method reverses it.
   */
  default void startGettingDeltaSnapshot(FSRepo fsRepo)
  {
    fsRepo.registerSnapshotHandler(this);
  }
  
  default void stopGettingDeltaSnapshot(FSRepo fsRepo)
  {
    fsRepo.deRegisterSnapshotHandler(this);
  }
  
  /**
   * These filter methods throw unless an implementation overrides them. Callers must check the
   * group type first, as the manager does before calling getFilter.
   */
  default void createEPGCP(String streamName)
  {
    throw new UnsupportedOperationException("This method is not supported for this implementation " + getClass().getName());
  }
  
  default IDataFilter getFilter()
  {
    throw new UnsupportedOperationException("This method is not supported for this implementation " + getClass().getName());
  }
  
  default void setupFilter(IDataFilter newFilter, IFilterEventListener listener, ScheduledExecutorService ses)
  {
    throw new UnsupportedOperationException("This method is not supported for this implementation " + getClass().getName());
  }
  
  default void teardownFilter()
  {
    throw new UnsupportedOperationException("This method is not supported for this implementation " + getClass().getName());
  }
  
  // Main scenarios for EndPointGroup and their corresponding implemented methods:
  
  //1. When newly brought in clients need all the backlog on a determined filter.
  //2. When a delta comes in.
  //3. When a swtich filter happens and old clients transition from an old EPG 
  //   to a newly prepared EPG.
  
  Collection<Outgoing> generate(FullSnapshotWrapper wrapper);
  /**
   * Each wrapper type has its own generate overload, so adding a wrapper type means every
   * implementation needs a new method.
   */
  Collection<Outgoing> generate(PartialSnapshotWrapper wrapper);
  Collection<Outgoing> generate(SwitchFilterSnapshotWrapper wrapper);
  Collection<Outgoing> generate(UpdateFilterSnapshotWrapper wrapper);
  /**
   * The flag picks the full snapshot form of the output over the partial form.
   */
  Collection<Outgoing> generate(TTLSnapshotWrapper ttlWrapper, boolean fullSnapshot);
  
  void cleanUp();
}
