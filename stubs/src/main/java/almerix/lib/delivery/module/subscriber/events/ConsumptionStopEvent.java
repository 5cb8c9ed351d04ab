// Stand-in for the delivery framework (almerix.lib.delivery): event fired when the subscriber was stopped while consuming the streams.
package almerix.lib.delivery.module.subscriber.events;

import java.util.Collection;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.module.subscriber.StreamId;

public class ConsumptionStopEvent extends ConsumptionEvent {

    public ConsumptionStopEvent(IEndPoint endpoint, Collection<StreamId> streams) {
        super(endpoint, streams);
    }
}
