/*
 * Mutable event builder that merges whole events, adds, updates and removes child records, and
 * takes event states.
 */
package almerix.lib.sports.mutable;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;

public interface IBetEventBuilder
    extends Aggregatable<IBetEvent>, ParentOf<IBetRecord>, Buildable<IBetEvent> {

  String SEPARATOR = "_";

  /**
   * For source "A" and id 7 this gives "A_7".
   */
  default String generateKey(IBetRecord rec) {
    return rec.source() + SEPARATOR + rec.id();
  }

  IBetEventBuilder reset(PartitionKey key);

  void addState(IBetEventState state);
}
