package almerix.lib.sports.core;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.datastructure.MergeableWrapper;
import almerix.lib.sports.datastructure.Outgoing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSRepoImpl extends AbstractFSRepo implements FSRepo
{

  private static Logger log = LoggerFactory.getLogger(FSRepoImpl.class);

  private IndexedSnapshot head;

  private MergeableWrapper result;

  // this can be null in case of aggregated snapshot repo
  private String outputStreamName;

  /**
   * Fair lock, so threads waiting to freeze the snapshot get it in arrival order and a steady
   * stream of appends cannot starve a reader.
   */
  private ReentrantLock lock = new ReentrantLock(true);

  private SportsFeedMessageGroup sportsGroup;

  private CompletableFuture<Boolean> fssEndReceived;

  private DeltaTransformingLogic transformingLogic;

  private boolean isAggregated;

 

  /**
   * 
   * @param inputStream - used as the output stream name of this repo
   * @param isAggregated - whether this repo holds an aggregated snapshot
   * @param sportsGroup
   * @param transformingLogic
   */
  @Inject
  public FSRepoImpl(@Assisted String inputStream, @Assisted boolean isAggregated, SportsFeedMessageGroup sportsGroup, DeltaTransformingLogic transformingLogic)
  {
    this.outputStreamName = inputStream;
    this.sportsGroup = sportsGroup;
    this.fssEndReceived = new CompletableFuture<>();
    this.isAggregated = isAggregated;
    this.transformingLogic = transformingLogic;
    log.info("Initializing FSRepo with {}", inputStream);

  }

  public synchronized Collection<DeltaOutgoing> appendSnapshot(String stream, Function<IndexedSnapshot, MergeableWrapper> logic)
  {
    try
    {
      freezeSnapshot("");
      // freezing makes the merge and the head update happen as one step
      if (head == null)
      {
        // The first append passes null, so the merge logic must build the initial snapshot from
        // scratch.
        result = logic.apply(null);

        head = result.getAfter();
      }
      else
      {
        result = logic.apply(head);
        head = result.getAfter();

      }
    }
    finally
    {
      unFreezeSnapshot("");
    }

    return result.getDeltaOut();

  }

  /**
   * Get the snapshot currently held in the repo
   * in case of no message group has been sent, head will be null. In that case, we send empty indexedsnapshot
   * 
   */
  public IndexedSnapshot getSnapshot()
  {
    if (head == null)
    {
      // A fresh empty snapshot is returned on each call and never stored, so head stays null until
      // the first append.
      return new IndexedSnapshotImpl();
    }

    return head;

  }

  @Override
  public IndexedSnapshot getSnapshot(String streamName)
  {

    // The stream name is ignored, since this repo keeps only one snapshot.
    return getSnapshot();

  }

  public void freezeSnapshot(String streamName)
  {
    // The lock is reentrant, so a second freeze by the same thread succeeds but needs one more
    // unfreeze before other threads can get in.
    if (lock.getHoldCount() > 0)
    {
      log.warn("Lock already got by this thread.Call unlock multiple times", streamName);
    }
    lock.lock();

  }

  public void unFreezeSnapshot(String streamName)
  {
    try
    {
      lock.unlock();
    }
    catch (IllegalMonitorStateException ex)
    {
      // Unfreezing from a thread that does not hold the lock throws, and that exception is only
      // logged, never rethrown.
      log.error("Error while unfreezing lock ", ex);
    }

  }

  @Override
  public List<TTLRemoveCheck> getTtlRemoveSnapshot()
  {
    if (head == null)
    {
      return Arrays.asList();
    }
    return Arrays.asList(new TTLRemoveCheck(null, head.getPartitions(), outputStreamName, transformingLogic));
  }

  public void push(Outgoing outGoing)
  {
    Iterator<ISnapshotHandler> handlerIterator = this.getRegisteredHandlers().iterator();
    while (handlerIterator.hasNext())
    {
      ISnapshotHandler handler = handlerIterator.next();
      // Handlers always get this repo's output stream name, whatever stream the message came in
      // on.
      handler.process(outputStreamName, outGoing);
    }

  }

  @Override
  public void push(String stream, Outgoing outGoing)
  {

    if (outGoing.msgType() == sportsGroup.FULLSNAPSHOT_START)
    {
      // full snapshot start is not forwarded
    }
    else if (outGoing.msgType() == sportsGroup.FULLSNAPSHOT_END)
    {
      // Completing an already completed future has no effect, so readiness is signalled once and
      // never reset.
      fssEndReceived.complete(true);
    }
    else
    {
      push(outGoing);
    }

  }

  public CompletableFuture<Boolean> isReady(String stream)
  {
    return fssEndReceived;
  }

  public boolean isAggregated()
  {
    return this.isAggregated;
  }

}
