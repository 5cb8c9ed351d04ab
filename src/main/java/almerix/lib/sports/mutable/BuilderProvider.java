/*
 * Picks a mutable builder for an immutable feed object by testing its runtime class against the
 * soccer, tennis and basketball types, in that order, and wrapping the object in the matching
 * nested class of Builder. Matches and events can be built with or without cloning their children,
 * and the short overloads choose cloning. Records and event states take no such flag. Snapshot
 * builders are made from a parent IndexedSnapshot instead. Any object outside the three sports
 * makes the method throw UnsupportedOperationException.
 */
package almerix.lib.sports.mutable;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.basketball.BasketballEvent;
import almerix.lib.feed.basketball.BasketballEventState;
import almerix.lib.feed.basketball.BasketballMatch;
import almerix.lib.feed.basketball.BasketballRecord;
import almerix.lib.feed.soccer.SoccerEvent;
import almerix.lib.feed.soccer.SoccerEventState;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.feed.soccer.SoccerRecord;
import almerix.lib.feed.tennis.TennisEvent;
import almerix.lib.feed.tennis.TennisEventState;
import almerix.lib.feed.tennis.TennisMatch;
import almerix.lib.feed.tennis.TennisRecord;
import almerix.lib.sports.datastructure.IndexedSnapshot;

public class BuilderProvider {
  /**
   * Delegates with cloneChildren set to true, so children are always cloned through this entry
   * point.
   */
  public static IBetMatchBuilder getBuilder(IBetMatch match) {
    return getBuilder(match, true);
  }

  public static IBetMatchBuilder getBuilder(IBetMatch match, boolean cloneChildren) {
    if (match instanceof SoccerMatch) {
      return new Builder.Match.Soccer(match, cloneChildren);
    } else if (match instanceof TennisMatch) {
      return new Builder.Match.Tennis(match, cloneChildren);
    } else if (match instanceof BasketballMatch) {
      return new Builder.Match.Basketball(match, cloneChildren);
    }
    // A null match falls through every instanceof test to this line, where match.getClass() throws
    // NullPointerException rather than the unsupported-type error.
    throw new UnsupportedOperationException(
        "Cannot Create Builder for " + match.getClass());
  }

  public static IBetEventBuilder getBuilder(IBetEvent event) {
    return getBuilder(event, true);
  }

  public static IBetEventBuilder getBuilder(IBetEvent event, boolean cloneChildren) {
    if (event instanceof SoccerEvent) {
      return new Builder.Event.Soccer(event, cloneChildren);
    } else if (event instanceof TennisEvent) {
      return new Builder.Event.Tennis(event, cloneChildren);
    } else if (event instanceof BasketballEvent) {
      return new Builder.Event.Basketball(event, cloneChildren);
    }
    throw new UnsupportedOperationException(
        "Cannot Create Builder for " + event.getClass());
  }

  /**
   * Unlike matches and events, records carry no clone flag; only the record itself is handed to
   * the builder.
   */
  public static IBetRecordBuilder getBuilder(IBetRecord record) {
    if (record instanceof SoccerRecord) {
      return new Builder.Record.Soccer(record);
    } else if (record instanceof TennisRecord) {
      return new Builder.Record.Tennis(record);
    } else if (record instanceof BasketballRecord) {
      return new Builder.Record.Basketball(record);
    }
    throw new UnsupportedOperationException(
        "Cannot Create Builder for " + record.getClass());
  }

  /**
   * Uses the same sport dispatch as records: a state of another type, or null, ends in an
   * exception.
   */
  public static IBetEventStateBuilder getBuilder(IBetEventState state) {
    if (state instanceof SoccerEventState) {
      return new Builder.EventState.Soccer(state);
    } else if (state instanceof TennisEventState) {
      return new Builder.EventState.Tennis(state);
    } else if (state instanceof BasketballEventState) {
      return new Builder.EventState.Basketball(state);
    }
    throw new UnsupportedOperationException(
        "Cannot Create Builder for " + state.getClass());
  }

  public static IIndexedSnapshotBuilder getSnapshotBuilder(IndexedSnapshot parentSs) {
    return new Builder.Snapshot(parentSs);
  }

  /**
   * copyPartitions goes straight to the Builder.Snapshot constructor; the one-argument overload
   * leaves that choice to the constructor.
   */
  public static IIndexedSnapshotBuilder getSnapshotBuilder(IndexedSnapshot parentSs,
      boolean copyPartitions) {
    return new Builder.Snapshot(parentSs, copyPartitions);
  }
}
