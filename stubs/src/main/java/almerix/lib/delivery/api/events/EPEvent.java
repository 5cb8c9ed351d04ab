// Stand-in for the delivery framework (almerix.lib.delivery): an event raised by an endpoint.
package almerix.lib.delivery.api.events;

import almerix.lib.delivery.api.IEndPoint;

public class EPEvent {
    private final IEndPoint endpoint;

    public EPEvent(IEndPoint endpoint) {
        this.endpoint = endpoint;
    }

    public IEndPoint getEndpoint() {
        return endpoint;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (endpoint == null ? "no endpoint" : endpoint.getIdentifier()) + "]";
    }
}
