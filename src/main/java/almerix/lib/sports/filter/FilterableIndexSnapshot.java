/*
 * Wraps an indexed snapshot so its matches are seen through an IDataFilter by FilterableSnapshot,
 * while the partition set and partition map are passed straight through from the wrapped snapshot
 * and are not filtered.
 */
package almerix.lib.sports.filter;

import java.util.Map;
import java.util.Set;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.model.IDataFilter;
import almerix.model.filter.FilterableSnapshot;

/**
 * Filtered view of an indexed snapshot; partition data comes from the original
 */
public class FilterableIndexSnapshot extends FilterableSnapshot<IBetMatch> implements IndexedSnapshot {

    /**
     * Kept separately so partition queries and getOriginal reach the unfiltered snapshot.
     */
    private IndexedSnapshot original;
    public FilterableIndexSnapshot(IndexedSnapshot original, 
            IDataFilter filter) {
        super(original, filter);
        this.original = original;
    }

    @Override
    public Set<PartitionKey> getPartitions() {
        return original.getPartitions();
    }

    @Override
    public Map<PartitionKey, Long> getPartitionMap() {
        return original.getPartitionMap();
    }
    public IndexedSnapshot getOriginal() {
        return original;
    }
}
