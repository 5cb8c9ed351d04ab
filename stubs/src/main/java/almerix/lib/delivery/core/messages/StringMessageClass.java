// Stand-in for the delivery framework (almerix.lib.delivery): a message class whose body is String.valueOf(msg) in UTF-8.
package almerix.lib.delivery.core.messages;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;

import java.nio.charset.StandardCharsets;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;

public class StringMessageClass extends BaseMessageClass<String> {
    private static final List<ChannelHandler> IN =
            List.of(decoder(body -> ((ByteBuf) body).toString(StandardCharsets.UTF_8)));
    private static final List<ChannelHandler> OUT =
            List.of(encoder(obj -> Unpooled.copiedBuffer(String.valueOf(obj), StandardCharsets.UTF_8)));

    public StringMessageClass(IMessageGroup group, byte id) {
        super(String.class, group, id, IN, OUT);
    }
}
