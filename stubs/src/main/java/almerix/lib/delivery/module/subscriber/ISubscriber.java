// Stand-in for the delivery framework (almerix.lib.delivery): consumes advertised streams from servers.
package almerix.lib.delivery.module.subscriber;

import almerix.lib.delivery.api.IEndPointListener;
import almerix.service.delivery.IInProcessor;

public interface ISubscriber {

    void attachListener(IEndPointListener listener);

    /** Messages of the processor's group go to it; only groups with a processor are subscribed. */
    void attachMessageGroupProcessor(IInProcessor processor);

    void startConsuming();

    void stopConsuming();
}
