// Stand-in for the delivery framework (almerix.lib.delivery): the handler lists that decode and encode one message class.
package almerix.lib.delivery.api.messages;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import java.util.List;

public interface IPipelineConstructor {

    /** Run in list order on the bare body (a ByteBuf); what leaves the last handler is the message. */
    List<ChannelHandler> inboundHandlers(Channel channel);

    /** Run in list order on the message; the last handler must emit a ByteBuf. */
    List<ChannelHandler> outboundHandlers(Channel channel);
}
