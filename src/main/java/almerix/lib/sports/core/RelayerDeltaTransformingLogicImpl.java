/*
 * Passes every delta through unchanged as a single Incoming and turns TTL removals and restores
 * into outgoing deltas. Each TTL method wraps its output in a MergeableWrapper whose after
 * snapshot is the one passed in. The four suppress methods do no filtering here.
 */
package almerix.lib.sports.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.Incoming;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.datastructure.MergeableWrapper;
import almerix.lib.sports.datastructure.MessageBeforeTransform;
import almerix.lib.sports.datastructure.TTLDelta;
import almerix.lib.sports.datastructure.TTLWrapper;

public class RelayerDeltaTransformingLogicImpl implements DeltaTransformingLogic
{

  @Override
  public Collection<Incoming> transform(SportsFeedMessageGroup sportsGrp, String stream, IMessageClass<?> msgType,
      IndexedSnapshot delta, MessageBeforeTransform msgBefore)
  {
    // A new list per call, so each delta yields exactly one Incoming with its own message type,
    // stream and snapshot.
    Collection<Incoming> msg = new ArrayList<>();
    msg.add(new Incoming(msgType, stream, delta));
    return msg;
  }

  /**
   * Like the three suppress methods after it, this returns null without reading any argument,
   * including the msg list passed in.
   */
  @Override
  public Collection<Incoming> suppressDeleteMatch(MessageBeforeTransform msgBefore, SportsFeedMessageGroup sportsGrp,
      IMessageClass<?> msgType, String stream, IndexedSnapshot delta, ArrayList<Incoming> msg)
  {
    return null;
  }

  @Override
  public Collection<Incoming> suppressInsertMatch(MessageBeforeTransform msgBefore, SportsFeedMessageGroup sportsGrp,
      IMessageClass<?> msgType, String stream, IndexedSnapshot delta, ArrayList<Incoming> msg)
  {
    return null;
  }

  @Override
  public Collection<Incoming> suppressInsertEvent(MessageBeforeTransform msgBefore, SportsFeedMessageGroup sportsGrp,
      IMessageClass<?> msgType, String stream, IndexedSnapshot delta, ArrayList<Incoming> msg)
  {
    return null;
  }

  @Override
  public Collection<Incoming> suppressDeleteEvent(MessageBeforeTransform msgBefore, SportsFeedMessageGroup sportsGrp,
      IMessageClass<?> msgType, String stream, IndexedSnapshot delta, ArrayList<Incoming> msg)
  {
    return null;
  }

  /**
   * The ttlRemoveList argument is not read. All removed keys go into one Incoming whose snapshot
   * has an empty match list and the keysRemoved map.
   */
  @Override
  public MergeableWrapper transformTTLRemove(Collection<IndexedSnapshot> ttlRemoveList, SportsFeedMessageGroup grp,
      String streamId, IndexedSnapshot before, IndexedSnapshot after, Map<PartitionKey, Long> keysRemoved)
  {

    Incoming incoming = new Incoming(grp.TTL_REMOVE, streamId,
        new IndexedSnapshotImpl(Arrays.<IBetMatch>asList(), keysRemoved));
    Collection<DeltaOutgoing> ttlOut = new ArrayList<>();
    // The Delta is built with the after snapshot before the before snapshot, and is the only entry
    // in the output.
    ttlOut.add(new Delta(incoming, after, before));

    MergeableWrapper wrapper = new MergeableWrapper();
    wrapper.setDeltaOut(ttlOut);
    wrapper.setAfter(after);

    return wrapper;
  }

  /**
   * Emits one TTLDelta per restore wrapper, each carrying its own restored snapshot and removal
   * time. Every TTLDelta shares the same before and after snapshots, so three wrappers give three
   * deltas. An empty list gives a wrapper with no deltas but still sets after. The restoredKeys
   * map is not read.
   */
  @Override
  public MergeableWrapper transformTTLRestore(Collection<TTLWrapper> ttlRestoreList, SportsFeedMessageGroup grp,
      String streamId, IndexedSnapshot before, IndexedSnapshot after, Map<PartitionKey, Long> restoredKeys)
  {

    Collection<DeltaOutgoing> ttlOut = new ArrayList<>();

    // forEach adds to ttlOut from inside the lambda, which works because ttlOut is effectively
    // final; only its contents change.
    ttlRestoreList.stream().forEach(ttlRestoreWrapper -> {
      Incoming incoming = new Incoming(grp.TTL_RESTORE, streamId, ttlRestoreWrapper.getRestoredSs());
      ttlOut.add(new TTLDelta(incoming, after, before, ttlRestoreWrapper.getTtlRemovedTime()));
    });

    MergeableWrapper wrapper = new MergeableWrapper();
    wrapper.setDeltaOut(ttlOut);
    wrapper.setAfter(after);

    return wrapper;
  }

}
