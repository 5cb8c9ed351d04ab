/*
 * Builds an IndexedSnapshot from child matches, with partition reset and update marking,
 * optionally at a given time, and replacement of single matches.
 */
package almerix.lib.sports.mutable;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;

public interface IIndexedSnapshotBuilder extends ParentOf<IBetMatch>, Buildable<IndexedSnapshot> {

  IIndexedSnapshotBuilder reset(PartitionKey key);

  void markPartitionAsUpdated(PartitionKey key, Long time);

  void markPartitionAsUpdated(PartitionKey key);

  public void replaceMatch(IBetMatch match);

  public int size();
}
