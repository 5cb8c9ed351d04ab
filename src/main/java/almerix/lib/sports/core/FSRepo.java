package almerix.lib.sports.core;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.MergeableWrapper;
import almerix.lib.sports.datastructure.Outgoing;

/**
 * This interface represents a 'relayer-like' repository which holds the snapshot of the stream(s).
 * Repos are created through FSRepoFactory.
 */

public interface FSRepo
{

  /**
   * Update the snapshot in the repo with delta(which will be merged with the internal snapshot) returns the delta that
   * needs to be pushed to the subscribers
   * 
   * @param inputStream the stream the delta belongs to
   * @param logic A lambda function that takes the current snapshot (possibly null value)
   *          and returns the merged snapshot together with the resulting deltas.
   * @return the deltas produced by the merge
   */
  public Collection<DeltaOutgoing> appendSnapshot(String inputStream, Function<IndexedSnapshot, MergeableWrapper> logic);

  /**
   * methods to freeze/unfreeze the snapshot lock. Make sure you unfreeze after doing the intended operation
   * Locking is handled by the repo for append to make it atomic.
   */
  public void freezeSnapshot(String streamName);

  public void unFreezeSnapshot(String streamName);

  /**
   * getTtlRemoveSnapshot - used to get back snapshot to send to underlying relayer
   */
  public List<TTLRemoveCheck> getTtlRemoveSnapshot();

  /**
   * gets the whole snapshot held in the repo
   */
  public IndexedSnapshot getSnapshot();

  /**
   * The repo will have multiple streams representing FS possibly from multiple brands
   * Method to get the snapshot for a given brand
   * 
   * @param streamName
   */
  public IndexedSnapshot getSnapshot(String streamName);

  /**
   * Register a handler that gets the outgoing messages whenever they are pushed.
   * This is basically where you plugin yor subscriberManager as in # how the message is sent out to subscribers
   * 
   * @param handler
   */
  public void registerSnapshotHandler(ISnapshotHandler handler);

  public void deRegisterSnapshotHandler(ISnapshotHandler handler);

  /**
   * Set of currently registered handlers
   */
  public Set<ISnapshotHandler> getRegisteredHandlers();

  /**
   * push the outgoing to the registered snapshot handler
   * 
   * @param outGoing
   */
  public void push(Outgoing outGoing);

  /**
   * push the outgoing of the given stream to the registered snapshot handler
   * 
   * @param stream
   * @param outGoing
   */
  public void push(String stream, Outgoing outGoing);

  /**
   * In the case of FSS, relayer will send all joining users a file message embedded FSSSTART (+ respective FSS Match
   * Events)+ FSSEND. So joining users should not receive messaages till FSS file is sent which is in the controller
   * end. Till FSSEND is published, outgoingRelayer should wait from sending any further messages to underlying relayer.
   * 
   * @param stream
   * @return A completablefuture whose' true value indicates FSSEND message was received in the specified stream
   */
  public CompletableFuture<Boolean> isReady(String stream);

  /**
   * Is this repo shared aggregated snapshot across brands
   */
  public boolean isAggregated();

}
