// Stand-in for the delivery framework (almerix.lib.delivery): base of message classes, with helpers that build @Sharable handlers.
package almerix.lib.delivery.core.messages;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.List;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IPipelineConstructor;

public abstract class BaseMessageClass<T> implements IMessageClass<T>, IPipelineConstructor {
    private final Class<T> instanceClass;
    private final IMessageGroup group;
    private final byte id;
    private final List<ChannelHandler> in;
    private final List<ChannelHandler> out;

    protected BaseMessageClass(Class<T> instanceClass, IMessageGroup group, byte id) {
        this(instanceClass, group, id, List.of(), List.of());
    }

    /** A message class with fixed inbound and outbound handler lists. */
    protected BaseMessageClass(Class<T> instanceClass, IMessageGroup group, byte id, List<ChannelHandler> in,
            List<ChannelHandler> out) {
        this.instanceClass = instanceClass;
        this.group = group;
        this.id = id;
        this.in = in;
        this.out = out;
    }

    @Override
    public byte id() {
        return id;
    }

    @Override
    public IMessageGroup group() {
        return group;
    }

    @Override
    public boolean isSameFormat(IMessageClass<?> other) {
        return other != null && other.id() == id && other.group().id() == group.id();
    }

    @Override
    public IPipelineConstructor constructor() {
        return this;
    }

    @Override
    public Class<T> instanceClass() {
        return instanceClass;
    }

    @Override
    public List<ChannelHandler> inboundHandlers(Channel channel) {
        return in;
    }

    @Override
    public List<ChannelHandler> outboundHandlers(Channel channel) {
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + group.id() + "/" + id + ")";
    }

    /** One step of a handler list. */
    protected interface Transform {
        Object apply(Object in) throws Exception;
    }

    /** An inbound handler that passes on {@code t(msg)}. */
    protected static ChannelHandler decoder(Transform t) {
        return new In(t);
    }

    /** An outbound handler that writes {@code t(msg)}. */
    protected static ChannelHandler encoder(Transform t) {
        return new Out(t);
    }

    @Sharable
    private static final class In extends ChannelInboundHandlerAdapter {
        private final Transform t;

        In(Transform t) {
            this.t = t;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            ctx.fireChannelRead(t.apply(msg));
        }
    }

    @Sharable
    private static final class Out extends ChannelOutboundHandlerAdapter {
        private final Transform t;

        Out(Transform t) {
            this.t = t;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            ctx.write(t.apply(msg), promise);
        }
    }
}
