// Stand-in for the delivery framework (almerix.lib.delivery): common base of the consumption events.
package almerix.lib.delivery.module.subscriber.events;

import java.util.Collection;
import java.util.List;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.module.subscriber.StreamId;

public abstract class ConsumptionEvent extends EPEvent {
    private final List<StreamId> streams;

    protected ConsumptionEvent(IEndPoint endpoint, Collection<StreamId> streams) {
        super(endpoint);
        this.streams = List.copyOf(streams);
    }

    public List<StreamId> getStreams() {
        return streams;
    }

    @Override
    public String toString() {
        return super.toString() + streams;
    }
}
