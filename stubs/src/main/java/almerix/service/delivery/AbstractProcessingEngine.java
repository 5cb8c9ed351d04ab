// Stand-in for the delivery service (almerix.service.delivery): a processing engine that a DeliveryServer hosts.
package almerix.service.delivery;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.module.subscriber.ISubscriber;

/**
 * The host gives the engine its subscriber, advertiser and stream registry, then calls {@link #onStartUp()}, then
 * starts the subscriber. Requests of downstream clients reach the protected hooks; their messages of the engine's
 * group go to {@link #getOutProcessor()}.
 */
public abstract class AbstractProcessingEngine {
    private ISubscriber subscriber;
    private Advertiser advertiser;
    private StreamRegistry streamRegistry;

    void attach(ISubscriber subscriber, Advertiser advertiser, StreamRegistry streamRegistry) {
        this.subscriber = subscriber;
        this.advertiser = advertiser;
        this.streamRegistry = streamRegistry;
    }

    protected ISubscriber getSubscriber() {
        return subscriber;
    }

    protected Advertiser getAdvertiser() {
        return advertiser;
    }

    protected StreamRegistry getStreamRegistry() {
        return streamRegistry;
    }

    public abstract void onStartUp();

    /** True accepts the subscription; false or an exception refuses it. */
    protected abstract boolean actOnStreamRegistrationRequest(IEndPoint ep, String stream);

    protected abstract boolean actOnStreamDeRegistrationRequest(IEndPoint ep, String stream);

    /** Runs while the stream registry still lists the endpoint's streams. */
    protected abstract void actOnEndPointDiscontinued(IEndPoint ep);

    /** Runs after an accepted subscription, before the client hears of it. */
    protected abstract void startPublishing(IEndPoint ep, String stream);

    public abstract IMessageGroup getMessageGroup();

    public abstract IInProcessor getInProcessor();

    public abstract IOutProcessor getOutProcessor();
}
