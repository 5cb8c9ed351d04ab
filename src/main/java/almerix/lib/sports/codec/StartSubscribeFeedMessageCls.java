/*
 * Registers the StartSubscribeFeed message type, whose JSON handling comes from the base class,
 * and adds one extra handler on each side of the pipeline. On the inbound side, the post-process
 * handler checks for decoded StartSubscribeFeed messages and stores their rate-id exclusion flag
 * on the channel through SportsFeedChannelUtil. On the outbound side, the pre-process handler
 * forwards writes unchanged. Each message class object creates both handlers once, and both are
 * marked Sharable, so the same instances can be placed in several channels' pipelines.
 */
package almerix.lib.sports.codec;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.Arrays;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.messages.JSonBaseMessageClass;
import almerix.lib.sports.util.SportsFeedChannelUtil;

public class StartSubscribeFeedMessageCls extends JSonBaseMessageClass<StartSubscribeFeed>  {
    protected PreProcessOutHandler preProcessOutH = new PreProcessOutHandler();
    protected PostProcessInHandler postProcessInH = new PostProcessInHandler();
    
    /**
     * Keeps no per-message state and writes only to the channel passed in, so one instance can
     * serve many channels.
     */
    @ChannelHandler.Sharable
    private class PostProcessInHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if ( msg instanceof StartSubscribeFeed ) {
                StartSubscribeFeed startMsg = (StartSubscribeFeed) msg;
                SportsFeedChannelUtil.setRateIdExclusionStatus(ctx.channel(), startMsg.isRateIdExcluded());
            }
            
            // Forwards every message, matching or not, so that later handlers still receive it;
            // without this call the read would stop here.
            ctx.fireChannelRead(msg);
        }
    }
    
    @ChannelHandler.Sharable
    private class PreProcessOutHandler extends ChannelOutboundHandlerAdapter {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // Passes the message and its promise through unchanged, so the write completes or
            // fails exactly as the next handler decides.
            ctx.write(msg, promise);
        }
    }

    public StartSubscribeFeedMessageCls(IMessageGroup group, byte id, ObjectMapper mapper) {
        super(group, StartSubscribeFeed.class, id, mapper);
    }
    
    @Override public List<ChannelHandler> inboundHandlers(Channel c) {
        // postProcessInH is listed after inH because its instanceof check only matches messages
        // already converted into StartSubscribeFeed objects.
        return Arrays.asList(inH, postProcessInH);
    }
    
    @Override public List<ChannelHandler> outboundHandlers(Channel c) {
        return Arrays.asList(preProcessOutH, outH);
    }
}
