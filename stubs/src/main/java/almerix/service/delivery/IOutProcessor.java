// Stand-in for the delivery service (almerix.service.delivery): takes the messages that downstream clients send to an engine.
package almerix.service.delivery;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;

public interface IOutProcessor {

    void process(MessageWrapper mw) throws Exception;

    IMessageGroup messageGroup();

    void onRegistered(IEndPoint endpoint);

    void onDeregistered(IEndPoint endpoint);
}
