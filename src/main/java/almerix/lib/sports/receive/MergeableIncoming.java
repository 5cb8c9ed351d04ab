/*
 * Turns one incoming message into the deltas it produces against a prior indexed snapshot,
 * together with the snapshot that results. apply chooses a path by message format. Insert, delete
 * and event-update messages are combined with the prior snapshot and expanded by the transforming
 * logic into one Delta per result. TTL remove moves matching partitions into the recycle bin, and
 * TTL restore brings binned partitions back. Any other format yields a single Delta of this
 * message itself. The beforeSnap field is overwritten on every apply call, so an instance keeps
 * state between calls.
 */
package almerix.lib.sports.receive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.core.Delta;
import almerix.lib.sports.core.DeltaTransformingLogic;
import almerix.lib.sports.core.RecycleBin;
import almerix.lib.sports.core.SnapshotUtil;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.ConvertedMsg;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.Incoming;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.datastructure.MergeableWrapper;
import almerix.lib.sports.datastructure.MessageBeforeTransform;
import almerix.lib.sports.datastructure.TTLWrapper;

public class MergeableIncoming extends Incoming implements Function<IndexedSnapshot, MergeableWrapper> {

    private SportsFeedMessageGroup sportsGrp;
    private DeltaTransformingLogic transformingLogic;
    /**
     * Holds the before snapshot for the next delta while the transformed messages are walked in a
     * lambda. It is a field because a lambda cannot reassign a local variable.
     */
    private IndexedSnapshot beforeSnap;
    private RecycleBin bin;

    public MergeableIncoming(SportsFeedMessageGroup sportsGrp, IMessageClass<?> snapshotType, String streamName, IndexedSnapshot data,
                             DeltaTransformingLogic transformingLogic, RecycleBin bin) {
        super(snapshotType, streamName, data);
        this.sportsGrp = sportsGrp;
        this.transformingLogic = transformingLogic;
        this.bin = bin;
    }

    @Override
    public MergeableWrapper apply(IndexedSnapshot before) {

        // A null prior state is treated as the empty snapshot, so a first message merges onto
        // nothing instead of failing.
        if (before == null) {
            before = IndexedSnapshotImpl.EMPTY_SNAPSHOT;
        }

        Collection<DeltaOutgoing> outgoCol = new ArrayList<>();
        beforeSnap = before;
        MergeableWrapper wrap = new MergeableWrapper();

        if (msgType().isSameFormat(sportsGrp.DATA_INSERT_MATCH) || msgType().isSameFormat(sportsGrp.DATA_INSERT_EVENT) || msgType().isSameFormat(sportsGrp.DATA_DELETE_MATCH) ||
                msgType().isSameFormat(sportsGrp.DATA_DELETE_EVENT) || msgType().isSameFormat(sportsGrp.DATA_UPDATE_EVENT)) {


            MessageBeforeTransform msgBefore = SnapshotUtil.combineSnapshots(msgType(), data(), before);
            Collection<Incoming> incomeCol = transformingLogic.transform(sportsGrp, stream(), msgType(), data(), msgBefore);

            incomeCol.stream().forEach(i -> {

                DeltaOutgoing iDelta;

                // Messages marked as converted pass their marker into the Delta, while ORIGINAL
                // ones use the shorter constructor.
                if (!(i.getConverted().equals(ConvertedMsg.ORIGINAL))) {
                    iDelta = new Delta(i, msgBefore.getAfterSs(), beforeSnap, i.getConverted());
                } else {
                    iDelta = new Delta(i, msgBefore.getAfterSs(), beforeSnap);
                }

                outgoCol.add(iDelta);
                // Every delta shares the same combined after snapshot, but only the first uses the
                // real prior state as its before. For example, three transformed messages give
                // deltas whose befores are before, after, after.
                beforeSnap = msgBefore.getAfterSs();
            });

            wrap.setDeltaOut(outgoCol);
            wrap.setAfter(msgBefore.getAfterSs());

        } else if (msgType().isSameFormat(sportsGrp.TTL_REMOVE)) {
            IndexedSnapshot snapshot = before;
            Map<PartitionKey, Long> keysRemoved = new HashMap<>();
            Collection<IndexedSnapshot> ttlRemoveList = new ArrayList<>();
            boolean atleastOneKeyRemoved = false;
            Map<PartitionKey, Long> allKeys = before.getPartitionMap();
            // Keys missing from the prior partition map are skipped. For each present key, its
            // stored Long is recorded and the bin strips that partition from the running snapshot.
            // The remainder then feeds the next key, so removals accumulate.
            for (PartitionKey key : data().getPartitions()) {
                //skip keys that are not present in the current snapshot
                if (!allKeys.containsKey(key)) continue;
                atleastOneKeyRemoved = true;
                keysRemoved.put(key, allKeys.get(key));
                TTLWrapper ttlWrapper = bin.removeData(new TTLWrapper(), snapshot, key);
                snapshot = ttlWrapper.getRemainingSs();
                ttlRemoveList.add(ttlWrapper.getRemovedSs());
            }
            // When no requested key existed, the result carries no deltas and the prior snapshot
            // is left as the after state.
            if (atleastOneKeyRemoved) {
                wrap = transformingLogic.transformTTLRemove(ttlRemoveList, bin.getGrp(), stream(), before, snapshot, keysRemoved);
            } else {
                wrap.setDeltaOut(outgoCol);
                wrap.setAfter(before);
            }
        } else if (msgType().isSameFormat(sportsGrp.TTL_RESTORE)) {
            IndexedSnapshot snapshot = before;
            boolean atleastOneKeyRestored = false;
            Map<PartitionKey, Long> restoredKeys = new HashMap<>();
            Collection<TTLWrapper> ttlRestoredList = new ArrayList<>();
            for (PartitionKey key : data().getPartitions()) {
                // Only keys the bin currently holds are restored. Each is stamped with its own
                // current wall-clock time, and that same time is recorded in restoredKeys and
                // passed to restoreData.
                if (bin.containData(key)) {
                    atleastOneKeyRestored = true;
                    long restoreTime = System.currentTimeMillis();
                    restoredKeys.put(key, restoreTime);
                    TTLWrapper ttlWrapper = bin.restoreData(snapshot, key, restoreTime);
                    snapshot = ttlWrapper.getRemainingSs();
                    ttlRestoredList.add(ttlWrapper);
                }
            }
            // As with removal, restoring nothing leaves an empty delta list and the prior snapshot
            // unchanged.
            if (atleastOneKeyRestored) {
                wrap = transformingLogic.transformTTLRestore(ttlRestoredList, bin.getGrp(), stream(), before, snapshot, restoredKeys);
            } else {
                wrap.setDeltaOut(outgoCol);
                wrap.setAfter(before);
            }
        } else {
            MessageBeforeTransform msgBefore = SnapshotUtil.combineSnapshots(msgType(), data(), before);

            // The message is wrapped as-is into one Delta between the prior and the combined
            // snapshot, with no transformation step.
            DeltaOutgoing iDelta = new Delta(this, msgBefore.getAfterSs(), before);
            outgoCol.add(iDelta);
            wrap.setDeltaOut(outgoCol);

            wrap.setAfter(msgBefore.getAfterSs());
        }

        return wrap;
    }

}
