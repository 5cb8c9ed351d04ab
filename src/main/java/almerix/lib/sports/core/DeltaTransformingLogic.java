/*
 * Defines how one incoming delta for a stream becomes zero or more Incoming messages, and how TTL
 * removals and restores are wrapped as outgoing deltas. transform handles the general case, while
 * the four suppress methods take the same inputs plus an ArrayList of messages gathered so far.
 * The two TTL methods take the before and after snapshots plus a map of affected partition keys,
 * and return a MergeableWrapper holding the deltas and the after snapshot.
 */
package almerix.lib.sports.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.Incoming;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.MergeableWrapper;
import almerix.lib.sports.datastructure.MessageBeforeTransform;
import almerix.lib.sports.datastructure.TTLWrapper;

/**
 * This DeltaTransfomingLogic is about the transformation of 1 incoming delta to output delta(s) 
 * 1. NoOp for most of cases(just passthrough) as well as Sportsbook 
 * 2. Filter out DATA_DELETEMATCH for example for deltasnapshot in Aggregation 
 */
public interface DeltaTransformingLogic {

  /**
   * Returns the messages to emit for one delta; an implementation may return the delta unchanged,
   * drop it or split it.
   */
  public Collection<Incoming> transform(SportsFeedMessageGroup sportsGrp, String stream, IMessageClass<?> msgType, IndexedSnapshot delta,
      MessageBeforeTransform msgBefore);
  
  /**
   * Each suppress method receives the list of messages built so far and returns the collection the
   * caller should continue with.
   */
  public Collection<Incoming> suppressDeleteMatch(MessageBeforeTransform msgBefore, SportsFeedMessageGroup sportsGrp, IMessageClass<?> msgType, String stream, IndexedSnapshot delta,
      ArrayList<Incoming> msg);
  
  public Collection<Incoming> suppressInsertMatch(MessageBeforeTransform msgBefore, SportsFeedMessageGroup sportsGrp, IMessageClass<?> msgType, String stream, IndexedSnapshot delta,
      ArrayList<Incoming> msg);
  
  public Collection<Incoming> suppressInsertEvent(MessageBeforeTransform msgBefore, SportsFeedMessageGroup sportsGrp, IMessageClass<?> msgType, String stream, IndexedSnapshot delta,
      ArrayList<Incoming> msg);
  
  public Collection<Incoming> suppressDeleteEvent(MessageBeforeTransform msgBefore, SportsFeedMessageGroup sportsGrp, IMessageClass<?> msgType, String stream, IndexedSnapshot delta,
      ArrayList<Incoming> msg);
  
  /**
   * Builds the outgoing form of a TTL removal from the snapshots around it and the keys removed,
   * each mapped to a Long.
   */
  public MergeableWrapper transformTTLRemove(Collection<IndexedSnapshot> ttlRemoveList, SportsFeedMessageGroup grp, String stream,
      IndexedSnapshot before,
      IndexedSnapshot after, Map<PartitionKey, Long> keysRemoved);

  public MergeableWrapper transformTTLRestore(Collection<TTLWrapper> ttlRestoreList, SportsFeedMessageGroup grp, String stream, 
      IndexedSnapshot before, IndexedSnapshot after, Map<PartitionKey, Long> restoredKeys);
  
}
