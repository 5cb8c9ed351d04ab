/*
 * Snapshot of bet matches that also carries partition keys, each mapped to a Long value in
 * getPartitionMap.
 */
package almerix.lib.sports.datastructure;

import java.util.Map;
import java.util.Set;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;
import almerix.lib.feed.api.PartitionKey;

public interface IndexedSnapshot extends ISnapshot<IBetMatch> {
	
	
	public Set<PartitionKey> getPartitions();
	
	public Map<PartitionKey,Long> getPartitionMap();

	
}
