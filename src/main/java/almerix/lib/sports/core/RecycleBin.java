package almerix.lib.sports.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.Incoming;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.datastructure.TTLWrapper;
import almerix.lib.sports.mutable.BuilderProvider;
import almerix.lib.sports.mutable.IIndexedSnapshotBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a recycle bin to record expired matches.
 *
 */
@Singleton
public class RecycleBin {
  private static Logger log = LoggerFactory.getLogger(RecycleBin.class);

  private TTLConfig ttlConfig;
  private ConcurrentHashMap<PartitionKey, IndexedSnapshot> expiredMatches;
  private ConcurrentHashMap<PartitionKey, Long> keyRemovedTimeEpochMillis;
  private ReentrantLock lock = new ReentrantLock(true);

  //Maintains status of ttl check with respect to whether this key has been submitted for ttl removal yet.
  ConcurrentHashMap<PartitionKey,Boolean> ttlStatus;
  SportsFeedMessageGroup sportsFeedMessageGroup;
  private DeltaTransformingLogic transformingLogic;

  @Inject
  public RecycleBin(TTLConfig ttlConfig, SportsFeedMessageGroup grp, DeltaTransformingLogic transformingLogic) {
    this.ttlConfig = ttlConfig;
    this.sportsFeedMessageGroup = grp;
    this.transformingLogic = transformingLogic;
    expiredMatches = new ConcurrentHashMap<>();
    keyRemovedTimeEpochMillis = new ConcurrentHashMap<>();
    ttlStatus = new ConcurrentHashMap<>();
  }

  /**
   * Remove data from parent snapshot in TTL expiration, save expired data in recycle bin.
   *
   * @param ttlRemoveWrapper
   * @param snapshot
   * @param key
   */
  public synchronized TTLWrapper removeData(TTLWrapper ttlRemoveWrapper, IndexedSnapshot snapshot, PartitionKey key) {
    if (!snapshot.getPartitions().contains(key)) {
      ttlRemoveWrapper.setRemainingSs(snapshot);
      ttlRemoveWrapper.setRemovedSs(null);
      return ttlRemoveWrapper;
    }

    IIndexedSnapshotBuilder sBuilder = BuilderProvider.getSnapshotBuilder(snapshot);
    IndexedSnapshot removedData = sBuilder.reset(key).build();
    IndexedSnapshot result = sBuilder.build();
    expiredMatches.put(key, removedData);
    keyRemovedTimeEpochMillis.put(key, System.currentTimeMillis());
    ttlRemoveWrapper.setRemovedSs(removedData);
    ttlRemoveWrapper.setRemainingSs(result);
    return ttlRemoveWrapper;
  }

  /**
   * Restore snapshot data for the target partition.
   *
   * @param parent UW snapshot
   * @param key partition key
   * @param restoredTime TTL restored time in millis.
   */
  public synchronized TTLWrapper restoreData(IndexedSnapshot parent, PartitionKey key, long restoredTime) {
    TTLWrapper ttlRestore = new TTLWrapper();
    IndexedSnapshot partition = expiredMatches.get(key);
    if (partition == null) {
      ttlRestore.setRemainingSs(parent);
      ttlRestore.setRestoredSs(null);
      return ttlRestore;
    }

    Map<PartitionKey, Long> updateTime = new HashMap<>();
    updateTime.put(key, restoredTime);
    partition = new IndexedSnapshotImpl(partition.matches(), updateTime);

    parent = SnapshotUtil
      .combineSnapshots(sportsFeedMessageGroup.DATA_INSERT_MATCH, partition, parent).getAfterSs();
    parent = SnapshotUtil
      .combineSnapshots(sportsFeedMessageGroup.DATA_INSERT_EVENT, partition, parent).getAfterSs();
    parent = SnapshotUtil
      .combineSnapshots(sportsFeedMessageGroup.DATA_INSERT_ODD, partition, parent).getAfterSs();

    ttlRestore.setRestoredSs(partition);
    ttlRestore.setRemainingSs(parent);
    ttlRestore.setTtlRemovedTime(keyRemovedTimeEpochMillis.remove(key));
    expiredMatches.remove(key);
    return ttlRestore;
  }

  public void clearBin() {
    expiredMatches.clear();
  }

  public void clearBin(PartitionKey key) {
    expiredMatches.remove(key);
    ttlStatus.remove(key);
  }

  public boolean containData(PartitionKey key) {
    return expiredMatches.containsKey(key);
  }

  public void setTtlConfig(TTLConfig config) {
    this.ttlConfig = config;
  }

  public TTLConfig getTtlConfig() {
    return ttlConfig;
  }

  /**
   * DATA_RESET is handled here.
   * Remaining incomings with respect to state is handled in ttlRestoreSnapshot.
   *
   * @param incoming
   */
  public synchronized TTLRestoreCheck getTtlRestoreSnapshot(Incoming incoming) {
    freezeThread();
    TTLRestoreCheck restoreSnapshot = null;
    try {
      //Data reset triggers immediate removal of cached data from recycleBin data structure.
      if (getGrp().DATA_RESET.isSameFormat(incoming.msgType())) {
        for (PartitionKey pKey : incoming.data().getPartitions()) {
          log.info("Dropping partition " + pKey);
          //For ttl remove wrapper - remainingSnapshot has data reset similarly.
          expiredMatches.remove(pKey);
        }
      } else {
        HashSet<PartitionKey> restoreKeys = new HashSet<>();
        for (PartitionKey pKey : incoming.data().getPartitions()) {
          if (ttlStatus.getOrDefault(pKey, false)) {
            //Reset status so that match can be sent to ttl remove later on
            ttlStatus.remove(pKey);
          }
          restoreKeys.add(pKey);
        }
        restoreSnapshot = new TTLRestoreCheck(this, restoreKeys, incoming.stream(), transformingLogic);
      }
    } finally {
      unFreezeThread();
    }

    return restoreSnapshot;
  }

  /**
   * Pulls ttl snapshots from all FSRepos which can be an aggregated repo or an independent distributer fs repo.
   *
   * @param fsRepos
   */
  public synchronized List<TTLRemoveCheck> getTtlRemoveSnapshot(Collection<FSRepo> fsRepos) {
    freezeThread();
    List<TTLRemoveCheck> ttlSnapshots = new ArrayList<>();
    try {
      fsRepos.stream().forEach(fsRepo -> {
        ttlSnapshots.addAll(fsRepo.getTtlRemoveSnapshot());
      });

      //Now update status for all keys to prevent resubmission for processing
      for (TTLRemoveCheck removeSnapshot : ttlSnapshots) {
        removeSnapshot.setRecycleBin(this);
        // preset all to true
        for (PartitionKey pk : removeSnapshot.getKeys()) {
          this.ttlStatus.put(pk, true);
        }
      }
    } finally {
      unFreezeThread();
    }

    return ttlSnapshots;
  }

  public Collection<IBetMatch> copyData(PartitionKey key, Collection<IBetMatch> matches) {
    IndexedSnapshot partition = expiredMatches.get(key);
    if(partition == null) {
      return matches;
    } else {
      if (matches == null) {
        matches = Arrays.asList();
      }
      IndexedSnapshot parent = new IndexedSnapshotImpl(matches);
      parent = SnapshotUtil
          .combineSnapshots(sportsFeedMessageGroup.DATA_INSERT_MATCH, partition, parent).getAfterSs();
      parent = SnapshotUtil
          .combineSnapshots(sportsFeedMessageGroup.DATA_INSERT_EVENT, partition, parent).getAfterSs();
      parent = SnapshotUtil
          .combineSnapshots(sportsFeedMessageGroup.DATA_INSERT_ODD, partition, parent).getAfterSs();

      return parent.matches();
    }

  }

  public SportsFeedMessageGroup getGrp() {
    return sportsFeedMessageGroup;
  }

  public void freezeThread() {
    if (lock.getHoldCount() > 0) {
      log.warn("Lock already got by this thread.Call unlock multiple times");
    }
    lock.lock();
  }

  public void unFreezeThread() {
    try {
      lock.unlock();
    } catch (IllegalMonitorStateException ex) {
      log.error("Error while unfreezing lock ", ex);
    }
  }
}
