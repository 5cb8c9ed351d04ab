// Stand-in for the delivery service (almerix.service.delivery): takes the messages of one group from upstream.
package almerix.service.delivery;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;

public interface IInProcessor {

    void process(MessageWrapper mw) throws Exception;

    /** The group whose messages this processor takes; frames are decoded with its classes. */
    IMessageGroup messageGroup();

    void onRegistered(IEndPoint endpoint);

    void onDeregistered(IEndPoint endpoint);
}
