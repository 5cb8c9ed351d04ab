/*
 * Tracks which partition keys each match and each of its events belongs to, and keeps a reverse
 * index from each partition key to the ids of matches in it. Snapshot inserts read a match's keys
 * from its AGGREGATE_KEY metadata and an event's keys from its event states, while snapshot
 * deletes strip the snapshot's partitions and drop any cache left with no keys. Events are only
 * recorded under a match that is already cached, so a snapshot's matches must be inserted before
 * its events. Some paths update both maps, while others (cleanUp, clearPartition, the keyed
 * insertMatchToCache) touch only the match map.
 */
package almerix.lib.sports.dispatch.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.util.PbufToApiConverter;

public class CacheTracker {

	//match caches by match id
	protected Map<String, MatchCache> matchCache;

	//all match ids by partitions
	protected Map<PartitionKey, Set<String>> partitionToMatches;
	
	/**
	 * Only stored and returned here; setInitialized is the sole writer within this class.
	 */
	private boolean isInitialized;
	
	public CacheTracker() {
		matchCache = new HashMap<>();
		partitionToMatches = new HashMap<>();
	}

	//initialization
	public void setInitialized(boolean value) {
		isInitialized = value;
	}

	public boolean isInitialized() {
		return isInitialized;
	}
	
	//match cache
	public Map<String, MatchCache> getMatchCache() {
		return matchCache;
	}
	
	public MatchCache getMatch(String matchId) {	
		return matchCache.get(matchId);
	}
	
	/**
	 * The match must already be cached: for an unknown matchId the map lookup yields null and this
	 * call throws NullPointerException.
	 */
	public EventCache getEvent(String matchId, String eventId) {
		return matchCache.get(matchId).getEventCache(eventId);
	}
	
	public boolean isMatchEmpty() {
		return matchCache.isEmpty();
	}
	
	/**
	 * Returns true both for an unknown match and for a cached match with no events.
	 */
	public boolean isEventEmpty(String matchId) {
		boolean isEventEmpty = true;
		if (matchCache.get(matchId) != null) {
			return matchCache.get(matchId).eventCache.isEmpty();
		}
		return isEventEmpty;
	}
	
	public boolean hasMatch(String matchId) {
		boolean hasMatch = false;
		if (matchCache.get(matchId) != null) {
			hasMatch = true;
		}
		return hasMatch;
	}
	
	public boolean hasMatch(String matchId, PartitionKey key) {
		MatchCache mCache = matchCache.get(matchId);
		if (mCache != null) {
			return mCache.hasKey(key);
		}
		return false;
	}
	
	/**
	 * An unknown match yields an empty fixed-size list rather than null.
	 */
	public Collection<PartitionKey> getMatchKeys(String matchId) {
		MatchCache mCache = matchCache.get(matchId);
		if (mCache != null) {
			return mCache.getKeys();
		}
		return Arrays.asList();
	}
	
	public boolean hasEvent(String matchId, String eventId) {
		boolean hasEvent = false;
		if (matchCache.get(matchId) != null && matchCache.get(matchId).getEventCache(eventId) != null) {
			hasEvent = true;
		}
		return hasEvent;
	}
	
	public boolean hasEvent(String matchId, String eventId, PartitionKey key) {
		MatchCache mCache = matchCache.get(matchId);
		if (mCache != null) {
			EventCache eCache = mCache.getEventCache(eventId);
			return eCache != null &&  eCache.hasKey(key);
		}
		return false;
	}
	
	public Collection<PartitionKey> getEventKeys(String matchId, String eventId) {
		MatchCache mCache = matchCache.get(matchId);
		if (mCache != null) {
			EventCache eCache = mCache.getEventCache(eventId);
			if (eCache != null) {
				return eCache.getKeys();
			}
		}
		return Arrays.asList();
	}
	
	/**
	 * Builds the union of event keys over the snapshot's cached matches, passing each match's
	 * event ids to its MatchCache. Matches not in the cache add nothing.
	 */
	public Collection<PartitionKey> getEventKeys(IndexedSnapshot snapshot) {
		Set<PartitionKey> keys = new HashSet<>();
		for (IBetMatch match : snapshot.matches()) {
			String matchId = match.id(); 
			MatchCache mCache = matchCache.get(matchId);
			if (mCache != null) {
				Set<String> eventIds = match.events().stream().map(event -> event.id()).collect(Collectors.toSet());
				keys.addAll(mCache.getEventPartitionKeys(eventIds));
			}
		}
		return keys;
	}
	
	public Collection<PartitionKey> getMatchKeys(IndexedSnapshot snapshot) {
		Set<PartitionKey> keys = new HashSet<>();
		for (IBetMatch match : snapshot.matches()) {
			String matchId = match.id(); 
			MatchCache mCache = matchCache.get(matchId);
			if (mCache != null) {
				keys.addAll(mCache.getKeys());
			}
		}
		return keys;
	}
	
	/**
	 * Only the match map is cleared, and the partition-to-match index keeps its entries.
	 */
	public void cleanUp() {
		matchCache.clear();
	}

	//partition cache (tracking matchIds in partitions)
	public void clearPartition(PartitionKey key) {
		// Removal goes through the iterator so emptied matches can be dropped mid-loop without a
		// ConcurrentModificationException.
		for (Iterator<MatchCache> it = matchCache.values().iterator(); it.hasNext(); ) {
			MatchCache mCache = it.next();
			mCache.clear(key);
			if (mCache.isEmpty()) {
				it.remove();
			}
		}
	}
	
	public Set<PartitionKey> getPartitions() {
		// The returned set is a live view of the index keys, so later inserts and deletes show
		// through it.
		return partitionToMatches.keySet();
	}

	public boolean containsPartition(PartitionKey key) {
		return partitionToMatches.containsKey(key);
	}
	
	public void resetPartition() {
		partitionToMatches.clear();
	}
	
	public void addMatchToPartitions(String matchId, PartitionKey key) {
		Set<String> matches = partitionToMatches.computeIfAbsent(key, inputKey -> new HashSet<>());
		matches.add(matchId);
	}
	
	//update cache from snapshots
	public void insertMatchToCache(IndexedSnapshot snapshot) {
		for (IBetMatch match : snapshot.matches()) {
			MatchCache mCache = matchCache.get(match.id());
			if (mCache == null) {
				// A match is cached even when it has no AGGREGATE_KEY, leaving it with no keys
				// until one is added.
				mCache = new MatchCache(match.id());
				matchCache.put(match.id(), mCache);
			}

			String partitions = match.meta().get("AGGREGATE_KEY");
			if (partitions != null) {
				// The metadata string is parsed into keys, each added to the match and indexed
				// back to the match id.
				Collection<PartitionKey> keys = PbufToApiConverter.getPartitionKeys(partitions);
				mCache.addKeys(keys);
				keys.forEach(key -> {
					Set<String> matches = partitionToMatches.computeIfAbsent(key, inputKey -> new HashSet<>());
					matches.add(match.id());
				});
			}
		}
	}
	
	public void insertEventToCache(IndexedSnapshot snapshot) {
		for (IBetMatch match : snapshot.matches()) {
			MatchCache mCache = matchCache.get(match.id());
			// Events of matches not yet inserted are skipped, not created.
			if (mCache != null) {
				for (IBetEvent event : match.events()) {
					EventCache eCache = mCache.getEventCache(event.id());
					if (eCache == null) {
						eCache = new EventCache(event.id());
						mCache.addEvent(event.id(), eCache);
					}
					for (IBetEventState state : event.eventStates()) {
						// An event gains one key per event state, and repeated keys collapse
						// inside the EventCache.
						eCache.addKey(state.partitionKey());
					}
				}
			}
		}
	}
	
	/**
	 * Every partition of the snapshot is removed from each listed match. For example, a match
	 * holding keys A and B with snapshot partitions {A} keeps B and stays cached, while the index
	 * entry for A loses the match id and is dropped if it becomes empty.
	 */
	public void deleteMatchFromCache(IndexedSnapshot snapshot) {
		for (IBetMatch match : snapshot.matches()) {
			MatchCache mCache = matchCache.get(match.id());
			if (mCache != null) {
				// The reverse index is cleaned for these partitions even when the match keeps
				// other keys.
				Set<PartitionKey> partitions = snapshot.getPartitions();
				mCache.removeKeys(partitions);
				if (mCache.isEmpty()) {
					matchCache.remove(match.id());
				}
				//remove from partitionToMatches 
				List<PartitionKey> keysToDelete = new ArrayList<>();
				partitions.forEach(key -> {
					Set<String> matchIds = partitionToMatches.get(key);
					if (matchIds != null) {
						matchIds.remove(match.id());
						if (matchIds.isEmpty()) {
							keysToDelete.add(key);
						}
					}
				});
				keysToDelete.forEach(key -> {
					partitionToMatches.remove(key);
				});
			}
		}
	}
	
	/**
	 * Only event keys change, and a match whose events all disappear stays cached.
	 */
	public void deleteEventFromCache(IndexedSnapshot snapshot) {
		for (IBetMatch match : snapshot.matches()) {
			MatchCache mCache = matchCache.get(match.id());
			if (mCache != null) {
				for (IBetEvent event : match.events()) {
					EventCache eCache = mCache.getEventCache(event.id());
					if (eCache != null) {
						eCache.removeKeys(snapshot.getPartitions());
						if (eCache.isEmpty()) {
							mCache.removeEvent(event.id());
						}
					}
				}
			}
		}
	}
	
	public void deleteMatchFromCache(String matchId) {
		// remove hands back the cache, whose keys tell which index entries must drop this match
		// id.
		MatchCache mCache = matchCache.remove(matchId);
		if (mCache != null) {
			//delete from partition cache
			List<PartitionKey> keysToDelete = new ArrayList<>();
			mCache.getKeys().forEach(key -> {
				Set<String> matchIds = partitionToMatches.get(key);
				if (matchIds != null) {
					matchIds.remove(matchId);
					if (matchIds.isEmpty()) {
						keysToDelete.add(key);
					}
				}
			});
			keysToDelete.forEach(key -> {
				partitionToMatches.remove(key);
			});
		}
	}
	
	public void deleteMatchFromCache(String matchId, PartitionKey key) {
		MatchCache mCache = matchCache.get(matchId);
		if (mCache != null) {
			mCache.removeKey(key);
			if (mCache.isEmpty()) {
				matchCache.remove(matchId);
			}
		}
		// The index is cleaned even when the match was not cached, so a stray id under this key
		// still goes.
		Set<String> matchIds = partitionToMatches.get(key);
		if (matchIds != null) {
			matchIds.remove(matchId);
			if (matchIds.isEmpty()) {
				partitionToMatches.remove(key);
			}
		}
	}
	
	public void deleteEventFromCache(String matchId, String eventId, PartitionKey key) {
		MatchCache mCache = matchCache.get(matchId);
		if (mCache != null) {
			EventCache eCache = mCache.getEventCache(eventId);
			if (eCache != null) {
				eCache.removeKey(key);
				if (eCache.isEmpty()) {
					mCache.removeEvent(eventId);
				}
			}
		}	
	}
	
	/**
	 * Only the match map is updated, and addMatchToPartitions records the reverse link.
	 */
	public void insertMatchToCache(String matchId, PartitionKey key) {
		MatchCache mCache = matchCache.get(matchId);
		if (mCache == null) {
			mCache = new MatchCache(matchId);
			matchCache.put(matchId, mCache);
		}
		mCache.addKey(key);
	}

	public void insertEventToCache(String matchId, String eventId, PartitionKey key) {
		MatchCache mCache = matchCache.get(matchId);
		// Ignored when the match is not cached, mirroring the snapshot event insert.
		if (mCache != null) {
			EventCache eCache = mCache.getEventCache(eventId);
			if (eCache == null) {
				eCache = new EventCache(eventId);
				mCache.addEvent(eventId, eCache);
			}
			eCache.addKey(key);
		}
	}
	
	//remove the match from every partition, dropping partitions left empty
	public void deleteMatchFromPartitions(String matchId) {
		List<PartitionKey> partitionsToRemove = new ArrayList<>();
		// Scans every partition, so the cost grows with the number of partitions, not the match's
		// own keys.
		for (Map.Entry<PartitionKey, Set<String>> entry : partitionToMatches.entrySet()) {
			Set<String> matchIds = entry.getValue();
			matchIds.remove(matchId);
			if (matchIds.isEmpty()) {
				partitionsToRemove.add(entry.getKey());
			}
		}
		// Empty partitions are removed after the loop because removing map entries while iterating
		// entrySet would throw ConcurrentModificationException.
		partitionsToRemove.stream().forEach(partitionToMatches::remove);
	}
}
