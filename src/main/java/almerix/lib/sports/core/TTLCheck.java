/*
 * Base for time-to-live passes over an indexed snapshot: each subclass turns the current snapshot
 * into a MergeableWrapper. Each instance carries its TTL kind, the partition keys it covers, the
 * stream name and the recycle bin that holds removed data. Only the recycle bin can be replaced
 * after construction.
 */
package almerix.lib.sports.core;

import java.util.Collection;
import java.util.function.Function;

import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.MergeableWrapper;

public abstract class TTLCheck implements Function<IndexedSnapshot, MergeableWrapper> {
    private final TTLType ttlType;
    private final Collection<PartitionKey> keys;
    private final String stream;
    /**
     * Not final: subclasses read it through getRecycleBin on every apply, so a replacement set
     * here takes effect on the next pass.
     */
    private RecycleBin recycleBin;

    public TTLCheck(TTLType ttlType, RecycleBin recycleBin, Collection<PartitionKey> keys, String stream) {
        this.ttlType = ttlType;
        this.keys = keys;
        this.recycleBin = recycleBin;
        this.stream = stream;
    }

    public Collection<PartitionKey> getKeys() {
        return keys;
    }

    public TTLType getTtlType() {
        return ttlType;
    }

    public RecycleBin getRecycleBin() {
        return recycleBin;
    }

    public void setRecycleBin(RecycleBin recycleBin) {
        this.recycleBin = recycleBin;
    }

    public String getStream() {
        return stream;
    }
}
