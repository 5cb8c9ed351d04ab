/*
 * Declares the calls a dispatch transform uses to look up events, tag match and snapshot builders
 * with a partition key, and check, insert or delete match and event entries in a CacheTracker.
 * Most checks come in pairs, with and without a PartitionKey, and each implementation decides how
 * far the key counts. The builder methods return a builder so calls can be chained.
 */
package almerix.lib.sports.dispatch.transform;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.mutable.IBetMatchBuilder;
import almerix.lib.sports.mutable.IIndexedSnapshotBuilder;

public interface CacheTrackingLogic {
	public IBetEvent getEventWithPartitionKey(IBetMatch fullMatch, String eventId, PartitionKey key);
	public IBetMatchBuilder setPartitionKey(IBetMatchBuilder builder, PartitionKey key);
	public IIndexedSnapshotBuilder markPartitionKey(IIndexedSnapshotBuilder snapshotBuilder, PartitionKey key, Long time);
	public IIndexedSnapshotBuilder markPartitionKey(IIndexedSnapshotBuilder snapshotBuilder, PartitionKey key);
	/**
	 * The forms without a key ask about the match or event in general; the keyed forms take a
	 * partition too.
	 */
	public boolean hasMatchCache(CacheTracker cacheTracker, String matchId);
	public boolean hasMatchCache(CacheTracker cacheTracker, String matchId, PartitionKey key);
	public boolean hasEventCache(CacheTracker cacheTracker, String matchId, String eventId);
	public boolean hasEventCache(CacheTracker cacheTracker, String matchId, String eventId, PartitionKey key);
	public void insertIntoMatchCache(String matchId, CacheTracker cacheTracker, PartitionKey key);
	/**
	 * One form takes a snapshot of deleted matches, so many ids can be removed in one call.
	 */
	public void deleteFromMatchCache(IndexedSnapshot deletedMatches, CacheTracker cacheTracker);
	public void deleteFromMatchCache(String matchId, CacheTracker cacheTracker);
}
