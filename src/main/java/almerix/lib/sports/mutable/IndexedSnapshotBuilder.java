/*
 * Builds a snapshot of matches keyed by id, together with partition keys stamped with their last
 * update time. Insert, update and delete never edit a stored match in place. Each one gets a
 * builder for the stored match from `BuilderProvider`, merges the incoming match into it, and
 * stores the rebuilt result. Insert and delete return the match id when an existing match was
 * merged and kept, and null otherwise. `reset(key)` moves one partition and its share of every
 * match into a separate builder, leaving the rest here.
 */
package almerix.lib.sports.mutable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IndexedSnapshotBuilder implements IIndexedSnapshotBuilder {

  private static final Logger log = LoggerFactory.getLogger(IndexedSnapshotBuilder.class);

  /**
   * Match id to immutable match. An entry is always replaced by a newly built match, never
   * mutated.
   */
  Map<String, IBetMatch> matches = new HashMap<>();
  /**
   * Partition key to the time it was last marked, in epoch milliseconds when stamped by
   * `markPartitionAsUpdated(key)`.
   */
  Map<PartitionKey, Long> partitions = new HashMap<>();

  public IndexedSnapshotBuilder() {

  }

  @Override
  public void markPartitionAsUpdated(PartitionKey partitionKey, Long time) {
    partitions.put(partitionKey, time);
  }

  @Override
  public void markPartitionAsUpdated(PartitionKey key) {
    markPartitionAsUpdated(key, System.currentTimeMillis());
  }

  /**
   * Discards all existing partitions. Each key then gets the current time from its own clock read,
   * so the stamps can differ by a few milliseconds.
   */
  public void setPartitions(Collection<PartitionKey> partitionKeySet) {
    partitions = new HashMap<>();
    for (PartitionKey key : partitionKeySet) {
      markPartitionAsUpdated(key);
    }
  }

  /**
   * Matches are indexed by `id()`, so a later match with the same id replaces an earlier one. A
   * null `input` yields an empty builder.
   */
  public IndexedSnapshotBuilder(IndexedSnapshot input, boolean copyPartitions) {
    if (input != null) {
      for (IBetMatch match : input.matches()) {
        matches.put(match.id(), match);
      }
    }
    partitions = new HashMap<>();
    // The null check is on `getPartitions()`, but the copy reads `getPartitionMap()`.
    if (copyPartitions && input != null && input.getPartitions() != null) {
      partitions.putAll(input.getPartitionMap());
    }
  }

  public IndexedSnapshotBuilder(IndexedSnapshot input) {
    this(input, true);
  }

  @Override
  public IndexedSnapshotImpl build() {
    return new IndexedSnapshotImpl(matches, partitions, false);
  }

  /**
   * Example: inserting match "m1" into an empty builder stores it and returns null. Inserting
   * another "m1" then merges it into the stored one via `aggregateInsert` and returns "m1".
   */
  @Override
  public String insertChild(IBetMatch incoming) {
    IBetMatch existing = matches.get(incoming.id());
    String suppressMatch = null;
    if (existing == null) {
      matches.put(incoming.id(), incoming);
    } else {
      suppressMatch = incoming.id();
      IBetMatchBuilder builder = BuilderProvider.getBuilder(existing);
      builder.aggregateInsert(incoming);
      matches.put(incoming.id(), builder.build());
    }
    return suppressMatch;
  }

  /**
   * An update for an unknown id is logged with the sender's aggregate key from `meta` and then
   * dropped. It is not inserted.
   */
  @Override
  public void updateChild(IBetMatch incoming) {
    IBetMatch existing = matches.get(incoming.id());
    if (existing == null) {
      log.error("[UpdateMatch] Cannot found matchId {} to execute update match from {}",
          incoming.id(),
          incoming.meta().get(Aggregatable.AGGREGATE_KEY));

      return;
    }
    IBetMatchBuilder builder = BuilderProvider.getBuilder(existing);
    builder.aggregateUpdate(incoming);
    matches.put(incoming.id(), builder.build());
  }

  /**
   * Returns null both when the id is unknown and when the delete leaves the match empty and
   * removes it. Returns the id only when the match survives with remaining content.
   */
  @Override
  public String deleteChild(IBetMatch incoming) {
    IBetMatch existing = matches.get(incoming.id());
    String suppressMatch = null;
    if (existing == null) {
      log.error("[DeleteMatch] Cannot find matchId {} to execute delete match from {}",
          incoming.id(),
          incoming.meta().get(Aggregatable.AGGREGATE_KEY));
      return null;
    }
    IBetMatchBuilder builder = BuilderProvider.getBuilder(existing);
    boolean isEmpty = builder.aggregateDelete(incoming);
    if (isEmpty) {
      matches.remove(incoming.id());
    } else {
      matches.put(incoming.id(), builder.build());
      suppressMatch = incoming.id();
    }
    return suppressMatch;
  }

  // remove partitionKey from this, return only this partition
  @Override
  public IIndexedSnapshotBuilder reset(PartitionKey key) {
    // if this snapshot does not contain partition, return
    if (!partitions.containsKey(key))
      return null;

    // The loop below reads `matches` while changing entries, so changes go into this copy. It
    // replaces `matches` only after the loop, which avoids a `ConcurrentModificationException`.
    Map<String, IBetMatch> updatedMatches = new HashMap<>(matches);

    // create partition snapshot
    IndexedSnapshotBuilder removedDataSnapshotBuilder =
        (IndexedSnapshotBuilder) BuilderProvider.getSnapshotBuilder(build());

    // remove all matches
    removedDataSnapshotBuilder.matches.clear();

    // remove all partitions and keep only the removed partition
    removedDataSnapshotBuilder.partitions.clear();
    // `key` is known to be present here, so this yields the time it was last marked.
    Long time = partitions.remove(key);
    removedDataSnapshotBuilder.partitions.put(key, time);

    // update snapshot's matches based on new partitions
    for (IBetMatch match : matches.values()) {
      IBetMatchBuilder remainingMatchbuilder = BuilderProvider.getBuilder(match);
      // The builder's `reset` returns the part of the match belonging to `key` and leaves the
      // remainder in `remainingMatchbuilder`.
      IBetMatchBuilder removedMatchBuilder = remainingMatchbuilder.reset(key);

      // add the removed part of the match into the snapshot to be returned
      if (removedMatchBuilder != null && !removedMatchBuilder.isEmpty()) {
        // The returned builder started with no matches and each match id occurs once in this loop,
        // so `insertChild` here always adds rather than merges.
        removedDataSnapshotBuilder.insertChild(removedMatchBuilder.build());
      }

      // update snapshot data with leftover events in the match
      if (!remainingMatchbuilder.isEmpty()) {
        updatedMatches.put(match.id(), remainingMatchbuilder.build());
      } else {
        // A match whose events all belonged to the removed partition disappears from this
        // snapshot.
        updatedMatches.remove(match.id());
      }
    }
    matches = updatedMatches;
    return removedDataSnapshotBuilder;
  }

  /**
   * Stores the match as given, replacing any match with that id without merging or marking a
   * partition.
   */
  public void replaceMatch(IBetMatch match) {
    this.matches.put(match.id(), match);
  }

  /**
   * Counts matches only. Partitions are not included.
   */
  public int size() {
    return matches.size();
  }

}
