// Stand-in for the delivery framework (almerix.lib.delivery): an indicator message class; the body is empty, the receiver gets "".
package almerix.lib.delivery.core.messages;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;

import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;

public class EmptyMessageClass extends BaseMessageClass<Object> {
    private static final List<ChannelHandler> IN = List.of(decoder(body -> ""));
    private static final List<ChannelHandler> OUT = List.of(encoder(obj -> Unpooled.EMPTY_BUFFER));

    public EmptyMessageClass(IMessageGroup group, byte id) {
        super(Object.class, group, id, IN, OUT);
    }
}
