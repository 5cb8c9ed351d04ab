/*
 * Finds partition keys whose stored time plus the TTL for their odd type has passed. It moves each
 * such key's data from the snapshot into the recycle bin and passes the removed pieces to
 * DeltaTransformingLogic. Removals chain, each working on the snapshot left by the previous one.
 * When nothing expires, it emits one empty ADMIN_REFRESH delta for all keys and leaves the
 * snapshot unchanged.
 */
package almerix.lib.sports.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.Incoming;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.datastructure.MergeableWrapper;
import almerix.lib.sports.datastructure.TTLWrapper;

public class TTLRemoveCheck extends TTLCheck {
    /**
     * Holds only the wrapper from the most recent removal; each expired key overwrites it.
     */
    private TTLWrapper ttlRemoveWrapper;
    private DeltaTransformingLogic transformingLogic;

    public TTLRemoveCheck(RecycleBin recycleBin, Collection<PartitionKey> keys,String stream, DeltaTransformingLogic transformingLogic) {
        super(TTLType.REMOVE, recycleBin, keys, stream);
        this.transformingLogic = transformingLogic;
    }

    @Override
    public MergeableWrapper apply(IndexedSnapshot before) {
        // The map values are compared with System.currentTimeMillis, so they act as millisecond
        // timestamps.
        Map<PartitionKey, Long> allKeys = before.getPartitionMap();
        Map<PartitionKey, Long> keysRemoved = new HashMap<>();

        IndexedSnapshot removedSnapshot = before;
        Collection<IndexedSnapshot> ttlRemoveList = new ArrayList<>();
        TTLConfig ttlConfig = getRecycleBin().getTtlConfig();
        boolean atleastOneKeyRemoved = false;

        for (PartitionKey key : getKeys()) {
            // Stays 0 for an odd type other than LIVE, TODAY or EARLY, and 0 is below the current
            // time, so such a key is treated as expired.
            long threshold = 0;
            // Keys configured for this check but absent from the snapshot are skipped.
            if (!allKeys.containsKey(key))
                continue;
            if (key.oddType() == OddType.LIVE) {
                threshold = allKeys.get(key) + ttlConfig.getLivettl();
            }
            if (key.oddType() == OddType.TODAY) {
                threshold = allKeys.get(key) + ttlConfig.getTodayttl();
            }
            if (key.oddType() == OddType.EARLY) {
                threshold = allKeys.get(key) + ttlConfig.getEarlyttl();
            }

            // For example, a LIVE key stamped 1000000 with the default 180000 TTL gets threshold
            // 1180000 and is removed once the clock passes it.
            if (threshold < System.currentTimeMillis()) {                                    //REMOVE
                atleastOneKeyRemoved = true;
                keysRemoved.put(key, allKeys.get(key));
                // Takes removedSnapshot, not before, so every key removed earlier in this pass
                // stays removed.
                ttlRemoveWrapper = getRecycleBin().removeData(new TTLWrapper(),removedSnapshot, key);                                              //removed key-value of corresponding keys from snapshot
                removedSnapshot = ttlRemoveWrapper.getRemainingSs();
                ttlRemoveList.add(ttlRemoveWrapper.getRemovedSs());

            }
        } // for
        Collection<DeltaOutgoing> ttlOut = new ArrayList<>();
        if(atleastOneKeyRemoved){
            return transformingLogic.transformTTLRemove(ttlRemoveList, getRecycleBin().getGrp(), getStream(),before,removedSnapshot, keysRemoved);
        }else{
            MergeableWrapper wrapper = new MergeableWrapper();
            // No key expired: an empty refresh over every configured key, with after equal to
            // before because removedSnapshot was never reassigned.
            Incoming incoming = new Incoming(
                    getRecycleBin().getGrp().ADMIN_REFRESH,
                    getStream(),
                    new IndexedSnapshotImpl(
                            ISnapshot.matchesBySport(Arrays.asList(new IBetMatch[0])),
                            getKeys()
                    )
            );
            ttlOut.add(new TTLOutgoing(
                    getTtlType(),
                    incoming,
                    removedSnapshot,
                    before)
            );
            wrapper.setDeltaOut(ttlOut);
            wrapper.setAfter(removedSnapshot);
            return wrapper;
        }
    }
}
