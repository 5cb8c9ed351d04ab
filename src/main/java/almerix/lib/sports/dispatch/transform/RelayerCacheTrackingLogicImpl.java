/*
 * Implements CacheTrackingLogic by sending match and event lookups and match deletions to the
 * CacheTracker, and by applying partition keys directly to the builders it is given. Inserting
 * into the match cache does nothing, so this logic never adds match entries.
 * getEventWithPartitionKey narrows a full event down to the state of a single source.
 */
package almerix.lib.sports.dispatch.transform;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.mutable.BuilderProvider;
import almerix.lib.sports.mutable.IBetEventBuilder;
import almerix.lib.sports.mutable.IBetMatchBuilder;
import almerix.lib.sports.mutable.IIndexedSnapshotBuilder;

public class RelayerCacheTrackingLogicImpl implements CacheTrackingLogic {

    @Override
    public IBetEvent getEventWithPartitionKey(IBetMatch fullMatch, String eventId, PartitionKey key) {
        // The event is taken from the full match, and the result is rebuilt from it carrying only
        // the state for key.source(), so states from other sources are dropped.
        IBetEvent fullEvent = fullMatch.event(eventId);
        // Builder without incremental updates.
        IBetEventBuilder eventBuilder = BuilderProvider.getBuilder(fullEvent, false);
        // Add the single state belonging to the key's source.
        eventBuilder.addState(fullEvent.getEventState(key.source()));
        return eventBuilder.build();
    }

    @Override
    public IBetMatchBuilder setPartitionKey(IBetMatchBuilder builder, PartitionKey key) {
        // Returns the same builder it was given, so callers can chain calls.
        builder.setPartition(key);
        return builder;
    }

    @Override
    public IIndexedSnapshotBuilder markPartitionKey(IIndexedSnapshotBuilder snapshotBuilder, PartitionKey key, Long time) {
        // The overload with a time passes it through to markPartitionAsUpdated; the overload
        // without one calls the single-argument form.
        snapshotBuilder.markPartitionAsUpdated(key, time);
        return snapshotBuilder;
    }

    @Override
    public IIndexedSnapshotBuilder markPartitionKey(IIndexedSnapshotBuilder snapshotBuilder, PartitionKey key) {
        snapshotBuilder.markPartitionAsUpdated(key);
        return snapshotBuilder;
    }

    @Override
    public boolean hasMatchCache(CacheTracker ct, String matchId) {
        // Each hasMatchCache and hasEventCache overload passes straight to the matching
        // CacheTracker query, with or without a partition key.
        return ct.hasMatch(matchId);
    }

    @Override
    public boolean hasMatchCache(CacheTracker ct, String matchId, PartitionKey key) {
        return ct.hasMatch(matchId, key);
    }

    @Override
    public boolean hasEventCache(CacheTracker ct, String matchId, String eventId) {
        return ct.hasEvent(matchId, eventId);
    }

    @Override
    public boolean hasEventCache(CacheTracker ct, String matchId, String eventId, PartitionKey key) {
        return ct.hasEvent(matchId, eventId, key);
    }

    @Override
    public void insertIntoMatchCache(String matchId, CacheTracker cacheTracker, PartitionKey key) {
        // Does nothing: matchId, cacheTracker and key are ignored, and no cache entry is created.
        return;
    }

    @Override
    public void deleteFromMatchCache(IndexedSnapshot deletedMatches, CacheTracker cacheTracker) {
        // Deletion, whether by snapshot of deleted matches or by a single match id, is left
        // entirely to the CacheTracker.
        cacheTracker.deleteMatchFromCache(deletedMatches);
    }

    @Override
    public void deleteFromMatchCache(String matchId, CacheTracker cacheTracker) {
        cacheTracker.deleteMatchFromCache(matchId);
    }
}
