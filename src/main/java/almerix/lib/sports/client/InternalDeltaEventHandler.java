package almerix.lib.sports.client;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;

/**
 * Internal delta event handler used to monitor internal calls such as onSwitchFilterStart.
 */
interface InternalDeltaEventHandler<M extends IBetMatch, E extends IBetEvent, R extends IBetRecord> extends DeltaEventHandler<M,E,R> {
    default void onSwitchFilterStart(int requestId) {}
    default void onSwitchFilterFail(int requestId) {}
}
