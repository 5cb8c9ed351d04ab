/*
 * Restores data for keys held in the recycle bin, stamps each restored key with the current time
 * and builds the outgoing deltas. Restores chain, each working on the snapshot left by the
 * previous one. Keys that are not restored are merged in as an empty ADMIN_REFRESH snapshot. With
 * no restore, the result is that refresh alone, wrapped as one TTLOutgoing.
 */
package almerix.lib.sports.core;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.Incoming;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.datastructure.MergeableWrapper;
import almerix.lib.sports.datastructure.MessageBeforeTransform;
import almerix.lib.sports.datastructure.TTLWrapper;

public class TTLRestoreCheck extends TTLCheck {
    private DeltaTransformingLogic transformingLogic;

    public TTLRestoreCheck(RecycleBin recycleBin, Collection<PartitionKey> keys,String stream, DeltaTransformingLogic transformingLogic) {
        super(TTLType.RESTORE,recycleBin, keys, stream);
        this.transformingLogic = transformingLogic;
    }

    @Override
    public MergeableWrapper apply(IndexedSnapshot before) {
        IndexedSnapshot restoredSS = before;
        boolean atleastOneKeyRestored = false;
        Map<PartitionKey, Long> restoredKeys = new HashMap<>();
        Collection<TTLWrapper> ttlRestoredList = new ArrayList<>();

        for (PartitionKey key : getKeys()) {
            if (getRecycleBin().containData(key)) {
                // The same timestamp goes to restoreData and to restoredKeys, so the transform
                // sees the time stored in the snapshot.
                long restoredTime = System.currentTimeMillis();
                restoredKeys.put(key, restoredTime);
                atleastOneKeyRestored = true;
                TTLWrapper ttlRestoreWrapper = getRecycleBin().restoreData(restoredSS, key, restoredTime);
                restoredSS = ttlRestoreWrapper.getRemainingSs();
                ttlRestoredList.add(ttlRestoreWrapper);
            }
        } // for
        Collection<DeltaOutgoing> ttlOut = new ArrayList<>();
        if(atleastOneKeyRestored){
            // A view over the two sets. For example, keys {A, B, C} with {B} restored gives {A,
            // C}.
            Collection<PartitionKey> nonRestoredKeys = Sets.difference(new HashSet<>(getKeys()),restoredKeys.keySet());
            IndexedSnapshot refreshSS = new IndexedSnapshotImpl(
                    ISnapshot.matchesBySport(Arrays.asList(new IBetMatch[0])),
                    nonRestoredKeys);
            // Adds empty refresh entries for the keys that were not restored on top of the chained
            // restored snapshot before the transform.
            restoredSS= SnapshotUtil.combineSnapshots(getRecycleBin().getGrp().ADMIN_REFRESH,refreshSS,restoredSS).getAfterSs();
            return transformingLogic.transformTTLRestore(ttlRestoredList, getRecycleBin().getGrp(), getStream(), before, restoredSS, restoredKeys);
        }else{
            // No key was in the recycle bin: the refresh covers every configured key and is
            // combined with the unchanged before snapshot.
            IndexedSnapshot refreshSS = new IndexedSnapshotImpl(
                    ISnapshot.matchesBySport(Arrays.asList(new IBetMatch[0])),
                    getKeys());
            Incoming incoming = new Incoming(getRecycleBin().getGrp().ADMIN_REFRESH, getStream(), refreshSS);
            MessageBeforeTransform msg = SnapshotUtil.combineSnapshots(getRecycleBin().getGrp().ADMIN_REFRESH, refreshSS, before);
            ttlOut.add(new TTLOutgoing(
                    this.getTtlType(),
                    incoming,
                    msg.getAfterSs(),
                    before)
            );
            MergeableWrapper wrap = new MergeableWrapper();
            wrap.setDeltaOut(ttlOut);
            wrap.setAfter(msg.getAfterSs());
            return wrap;
        }
    }
}
