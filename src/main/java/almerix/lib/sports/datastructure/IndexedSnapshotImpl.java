/*
 * Builds snapshots of bet matches through the Snapshot superclass and attaches a map from
 * partition key to a Long stamp. Every constructor ends in one of three that pass the matches to
 * super and copy the key map with ImmutableMap.copyOf, so later changes to the caller's map are
 * not seen here. The overriding query methods only delegate to Snapshot. EMPTY_SNAPSHOT is one
 * shared instance with no matches and no partitions.
 */
package almerix.lib.sports.datastructure;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.core.Snapshot;

public class IndexedSnapshotImpl extends Snapshot<IBetMatch> implements IndexedSnapshot{

	/**
	 * Never changes after construction; ImmutableMap.copyOf throws NullPointerException on any
	 * null key or value.
	 */
	private final ImmutableMap<PartitionKey, Long> partitions;
	
	public IndexedSnapshotImpl() {
        this(new ArrayList<IBetMatch>());
    }
    
    // Create a new IndexedSnapshot from matches by sport, stamping each partition key with the current time
    public IndexedSnapshotImpl(Map<SportType, Collection<IBetMatch>> matches, Collection<PartitionKey> partitions) {
    	// Collectors.toMap throws IllegalStateException if partitions holds the same key twice,
    	// and the clock is read once per key, so two keys may get different times.
    	this(matches, partitions.stream().collect(Collectors.toMap(Function.identity(), x-> System.currentTimeMillis())));
    }
    
    /**
     * Create a new IndexedSnapshot from matches already indexed by id.
     * @param matchesById
     * @param keys
     * @param createNewMatchIdMapping
     */
    public IndexedSnapshotImpl(Map<String, IBetMatch> matchesById, Map<PartitionKey, Long> keys, boolean createNewMatchIdMapping) {
    	super(matchesById, createNewMatchIdMapping);
    	partitions = ImmutableMap.copyOf(keys);
    }
    
    // Create a new IndexedSnapshot from a list of matches and no partition keys
    public IndexedSnapshotImpl(Collection<IBetMatch> matches) {
        this(matches, new HashMap<>());
    }
    
    public IndexedSnapshotImpl(Collection<IBetMatch> matches, Map<PartitionKey, Long> partitions) {
    	super(matches);
    	this.partitions = ImmutableMap.copyOf(partitions);
    }
    
    public IndexedSnapshotImpl(Map<SportType, Collection<IBetMatch>> matches, Map<PartitionKey, Long> partitions) {
    	super(matches);
    	this.partitions = ImmutableMap.copyOf(partitions);
    }
    
    /**
     * Built from an empty list and an empty map; MergeableWrapper and MessageBeforeTransform use
     * it as their starting snapshot.
     */
    public static final IndexedSnapshotImpl EMPTY_SNAPSHOT = new IndexedSnapshotImpl();

	public Set<PartitionKey> getPartitions(){
		// The key set is a view of the immutable map, so callers cannot add or remove partitions
		// through it.
		return partitions.keySet();
	}
	
	public Map<PartitionKey, Long> getPartitionMap(){
		return partitions;
	}
	
	@Override
    public Collection<IBetMatch> matches() {
		return super.matches();
	}
	@Override
    public Collection<IBetMatch> matches(SportType sport) {
		return super.matches(sport);
	}
	
	@Override
    public <T extends IBetMatch> Collection<T> matchesOfSport(SportType sport) {
    	return super.matchesOfSport(sport);
    }
	@Override
    public Collection<SportType> sports() {
    	return super.sports();
    }

}
