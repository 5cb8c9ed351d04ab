/*
 * Mutable match builder over child events that can replace an event, reset or set its partition
 * key, and report its size.
 */
package almerix.lib.sports.mutable;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;

public interface IBetMatchBuilder
    extends Aggregatable<IBetMatch>, ParentOf<IBetEvent>, Buildable<IBetMatch> {

  public void replaceEvent(IBetEvent event);

  public IBetMatchBuilder reset(PartitionKey key);

  int size();

  public void setPartition(PartitionKey key);

}
