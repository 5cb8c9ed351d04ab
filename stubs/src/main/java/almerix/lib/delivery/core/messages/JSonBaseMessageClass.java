// Stand-in for the delivery framework (almerix.lib.delivery): a message class whose body is the JSON form of T.
package almerix.lib.delivery.core.messages;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;

public class JSonBaseMessageClass<T> extends BaseMessageClass<T> {
    /** JSON body (ByteBuf) to T. */
    protected final ChannelHandler inH;
    /** Any object to its JSON body (ByteBuf). */
    protected final ChannelHandler outH;

    public JSonBaseMessageClass(IMessageGroup group, Class<T> cls, byte id, ObjectMapper mapper) {
        super(cls, group, id);
        this.inH = decoder(body -> mapper.readValue(ByteBufUtil.getBytes((ByteBuf) body), cls));
        this.outH = encoder(obj -> Unpooled.wrappedBuffer(mapper.writeValueAsBytes(obj)));
    }

    @Override
    public List<ChannelHandler> inboundHandlers(Channel channel) {
        return List.of(inH);
    }

    @Override
    public List<ChannelHandler> outboundHandlers(Channel channel) {
        return List.of(outH);
    }
}
