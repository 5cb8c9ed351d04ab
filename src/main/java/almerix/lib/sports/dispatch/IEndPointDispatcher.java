package almerix.lib.sports.dispatch;

import java.util.concurrent.CompletableFuture;

import almerix.lib.sports.datastructure.Outgoing;

/* Contract between Dispatcher wrapper and delivery modules */
public interface IEndPointDispatcher extends Comparable<IEndPointDispatcher>
{
  public void readyToDispatch();
  public void notReadyToDispatch();
  public boolean isReadyToDispatch();

  void submitToInputQueue(Outgoing msg);
  void submitToDispatchingQueue(Outgoing msg);
  void submitToIdleQueue(Outgoing msg);
  /**
   * When filter configuration is in switching mode, it makes sense to
   * ignore data delivered from the newer EPG to the client until the
   * older-but-running EPG finishes relaying events to the client
   */
  void switchInputQueueToIdleQueue();

  String id(); //returns the identity code for client
  String getStream();
  void cleanup();
  /**
   * Returning Void lets this method serve as a CompletableFuture exception handler.
   */
  Void onException(Throwable e);

  void submitEndQueueIndicatorToDispatchingQueue(boolean switchFilterCompleted);

  // Set when a filter switch starts for this epd.
  void setSwitchingFilters(boolean isSwitchingFilters);
  
  /**
   * Set to true when a switch starts. While it is true, switchFilter rejects this dispatcher with
   * a fail message.
   */
  boolean isSwitchingFilters();
  
  // The epg the epd is switching away from.
  void setOldEPG(IEndPointGroup currentOldEPG);
  
  /**
   * Holds the group the dispatcher was in when its latest switch began.
   */
  IEndPointGroup getOldEPG();
  
  // The epg the epd has been added to.
  void setNewEPG(IEndPointGroup newEPG);
  IEndPointGroup getNewEPG();
  
  // Whether if we are currently receiving info
  // from the new epg. This is not true until the
  // relevant delta wrapper has been processed.
  public boolean isReceivingRelevantDeltaFromNewEPG();
  /**
   * Set to false at the start of a switch, before the dispatcher is added to the new group.
   */
  public void setReceivingRelevantDeltaFromNewEPG(boolean receivingRelevant);
  
  // We can unmark isSwitchingFilters flag, if current EPD gets switching filter
  // related deltas.
  public boolean hasDispatchedSwitchFilterDeltas();
  /**
   * Reset to false at the start of every switch.
   */
  public void setDispatchedSwitchFilterDeltas(boolean hasDispatchedSwitchFilterDeltas); 
  
  // Whether if this EPD has been initialized.
  CompletableFuture<Boolean> isInitialized();
}
