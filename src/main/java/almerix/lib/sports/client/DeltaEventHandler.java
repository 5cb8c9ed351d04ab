/*
 * Declares callbacks for insert, update and delete messages on matches, events and odds, plus
 * reset, refresh, filter-switch and full-snapshot signals. Every method is an empty default, so an
 * implementer overrides only what it needs.
 */
package almerix.lib.sports.client;

import java.util.List;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;

public interface DeltaEventHandler<M extends IBetMatch, E extends IBetEvent, R extends IBetRecord> {
    /**
     * Each callback takes its specific message subtype, so M, E or R fixes the element type that
     * get() returns.
     */
    default void onInsertMatch(InsertMatch<M> delta) {}
    default void onUpdateMatch(UpdateMatch<M> delta) {}
    default void onDeleteMatch(DeleteMatch<M> delta) {}
    default void onInsertEvent(InsertEvent<E> delta) {}
    default void onUpdateEvent(UpdateEvent<E> delta) {}
    default void onDeleteEvent(DeleteEvent<E> delta) {}
    default void onInsertOdd(InsertOdd<R> delta) {}
    default void onUpdateOdd(UpdateOdd<R> delta) {}
    default void onDeleteOdd(DeleteOdd<R> delta) {}
    default void onReset(Reset resetKeys) {}
    default void onSwitchFilterStart() {}
    default void onSwitchFilterEnd() {}
    default void onFullSnapshotStart() {}
    default void onFullSnapshotEnd() {}
    default void onSwitchFilterFail() {}
    default void onRefresh(List<PartitionKey> keys) {}
}
