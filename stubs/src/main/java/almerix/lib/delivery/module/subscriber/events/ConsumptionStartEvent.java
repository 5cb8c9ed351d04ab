// Stand-in for the delivery framework (almerix.lib.delivery): event fired when the server accepted the subscription of the streams.
package almerix.lib.delivery.module.subscriber.events;

import java.util.Collection;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.module.subscriber.StreamId;

public class ConsumptionStartEvent extends ConsumptionEvent {

    public ConsumptionStartEvent(IEndPoint endpoint, Collection<StreamId> streams) {
        super(endpoint, streams);
    }
}
