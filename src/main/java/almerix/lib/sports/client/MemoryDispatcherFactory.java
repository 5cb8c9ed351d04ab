/*
 * Builds an endpoint dispatcher wired to a delta event handler typed on bet matches, events and
 * records.
 */
package almerix.lib.sports.client;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.sports.dispatch.IEndPointDispatcher;

public interface MemoryDispatcherFactory {
    public IEndPointDispatcher createEPD(DeltaEventHandler<IBetMatch, IBetEvent, IBetRecord> handler);
}
