// Stand-in for the delivery framework (almerix.lib.delivery): a message, its class, its source endpoint and meta information.
package almerix.lib.delivery.api.messages;

import java.util.HashMap;
import java.util.Map;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.core.metainfo.StreamNameCode;

public class MessageWrapper {
    private final Object msg;
    private final IMessageClass<?> messageClass;
    private final Map<StreamNameCode, String> meta = new HashMap<>();
    private IEndPoint endpoint;

    public MessageWrapper(Object msg, IMessageClass<?> messageClass) {
        this.msg = msg;
        this.messageClass = messageClass;
    }

    public Object msg() {
        return msg;
    }

    public IMessageClass<?> getMessageClass() {
        return messageClass;
    }

    /** The endpoint a received message came from; null for messages built locally. */
    public IEndPoint getEndpoint() {
        return endpoint;
    }

    public MessageWrapper setEndpoint(IEndPoint endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public MessageWrapper addMetaInformation(StreamNameCode code, String value) {
        meta.put(code, value);
        return this;
    }

    public String getMetaInformation(StreamNameCode code) {
        return meta.get(code);
    }
}
