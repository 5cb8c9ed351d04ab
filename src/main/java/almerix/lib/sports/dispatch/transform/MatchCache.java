/*
 * Holds the partition keys of one match, inherited from Cache, along with a map from event id to
 * that event's EventCache. clear takes a partition key off the match and off every event, and
 * drops any event left with no keys. getEventPartitionKeys returns the union of the keys held by
 * the requested events.
 */
package almerix.lib.sports.dispatch.transform;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import almerix.lib.feed.api.PartitionKey;

class MatchCache extends Cache {
    String matchId;
    Map<String, EventCache> eventCache;
    public MatchCache(String matchId) {
        this.matchId = matchId;
        this.eventCache = new HashMap<>();
    }

    public void clear(PartitionKey pk) {
        keys.remove(pk);
        // An explicit iterator lets empty events be removed during the traversal without a
        // ConcurrentModificationException.
        for(Iterator<EventCache> it = this.eventCache.values().iterator(); it.hasNext(); ) {
            EventCache event = it.next();
            event.removeKey(pk);
            if(event.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Requested ids with no cached event are skipped, and the set merges keys shared by several
     * events.
     */
    public Collection<PartitionKey> getEventPartitionKeys(Set<String> eventIds) {
        Set<PartitionKey> partitionKeys = new HashSet<>();
        this.eventCache.forEach((eventId, cache) -> {
            if(eventIds.contains(eventId)) {
                partitionKeys.addAll(cache.getKeys());
            }
        });
        return partitionKeys;
    }

    public void addEvent(String eventId, EventCache eventCache) {
        // An existing entry for the same id is replaced.
        this.eventCache.put(eventId, eventCache);
    }

    public void removeEvent(String eventId) {
        this.eventCache.remove(eventId);
    }

    public boolean hasEvent(String eventId) {
        return this.eventCache.containsKey(eventId);
    }

    public EventCache getEventCache(String eventId) {
        return this.eventCache.get(eventId);
    }
}
