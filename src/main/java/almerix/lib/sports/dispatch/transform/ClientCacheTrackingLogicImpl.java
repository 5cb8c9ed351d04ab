/*
 * Client-side cache tracking that ignores the partition key for reads and tagging. Event lookups
 * and cache checks give the same answer whatever key is passed, and the builder methods return
 * their argument untouched. Only insertion uses the key, recording the match under it in the
 * CacheTracker. Both delete forms clear a match from the tracker's cache and from its partitions.
 */
package almerix.lib.sports.dispatch.transform;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.mutable.IBetMatchBuilder;
import almerix.lib.sports.mutable.IIndexedSnapshotBuilder;

public class ClientCacheTrackingLogicImpl implements CacheTrackingLogic {

	@Override
	public IBetEvent getEventWithPartitionKey(IBetMatch fullMatch, String eventId, PartitionKey key) {
		return fullMatch.event(eventId);
	}

	@Override
	public IBetMatchBuilder setPartitionKey(IBetMatchBuilder builder, PartitionKey key) {		
		return builder;
	}

	@Override
	public IIndexedSnapshotBuilder markPartitionKey(IIndexedSnapshotBuilder snapshotBuilder, PartitionKey key, Long time) {
		return snapshotBuilder;
	}
	
	@Override
	public IIndexedSnapshotBuilder markPartitionKey(IIndexedSnapshotBuilder snapshotBuilder, PartitionKey key) {
		return snapshotBuilder;
	}

	@Override
	public boolean hasMatchCache(CacheTracker ct, String matchId) {
		return ct.hasMatch(matchId);
	}
	
	@Override
	public boolean hasMatchCache(CacheTracker ct, String matchId, PartitionKey key) {
		// The key plays no part here, so this gives the same result as the two-argument form.
		return ct.hasMatch(matchId);
	}
	
	@Override
	public boolean hasEventCache(CacheTracker ct, String matchId, String eventId) {
		return ct.hasEvent(matchId, eventId);
	}

	@Override
	public boolean hasEventCache(CacheTracker ct, String matchId, String eventId, PartitionKey key) {
		return ct.hasEvent(matchId, eventId);
	}
	
	@Override
	public void insertIntoMatchCache(String matchId, CacheTracker cacheTracker, PartitionKey key) {
		cacheTracker.addMatchToPartitions(matchId, key);
	}

	@Override
	public void deleteFromMatchCache(IndexedSnapshot deletedMatches, CacheTracker cacheTracker) {
		//delete from partition cache
		cacheTracker.deleteMatchFromCache(deletedMatches);
		// Each deleted match's id is also removed from the tracker's partitions, undoing what
		// insertIntoMatchCache recorded.
		deletedMatches.matches().stream().map(IBetMatch::id).forEach(cacheTracker::deleteMatchFromPartitions);
	}

	@Override
	public void deleteFromMatchCache(String matchId, CacheTracker cacheTracker) {
		// Single-id version of the snapshot delete: the cache entry is cleared first, then the
		// partition entry.
		cacheTracker.deleteMatchFromCache(matchId);
		cacheTracker.deleteMatchFromPartitions(matchId);
	}
}
