// Stand-in for the delivery framework (almerix.lib.delivery): event fired when subscribing was refused, the stream is no longer advertised, or the connection failed or dropped (endpoint null when it never connected).
package almerix.lib.delivery.module.subscriber.events;

import java.util.Collection;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.module.subscriber.StreamId;

public class ConsumptionErrorEvent extends ConsumptionEvent {

    public ConsumptionErrorEvent(IEndPoint endpoint, Collection<StreamId> streams) {
        super(endpoint, streams);
    }
}
