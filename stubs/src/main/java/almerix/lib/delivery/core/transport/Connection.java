// Stand-in for the delivery framework (almerix.lib.delivery): one TCP connection of the stand-in transport, seen as an IEndPoint.
package almerix.lib.delivery.core.transport;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutorGroup;

import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.exceptions.PipelineException;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.metainfo.StreamNameCode;

public class Connection implements IEndPoint {
    /** Socket I/O of all connections (daemon threads). */
    public static final EventLoopGroup IO = new NioEventLoopGroup(0, new DefaultThreadFactory("delivery-io", true));
    /** Frame handling; each connection's frames are handled in order on one of these threads. */
    private static final EventExecutorGroup WORK = new DefaultEventExecutorGroup(8, new DefaultThreadFactory("delivery-work", true));
    private static final StreamNameCode STREAM = new StreamNameCode();

    private final Channel channel;
    private final String peerIp;
    private final int peerPort;
    private final Map<String, CompletableFuture<Void>> pings = new ConcurrentHashMap<>();
    private final AtomicLong pingIds = new AtomicLong();

    public Connection(Channel channel) {
        this.channel = channel;
        InetSocketAddress peer = (InetSocketAddress) channel.remoteAddress();
        this.peerIp = peer.getAddress().getHostAddress();
        this.peerPort = peer.getPort();
    }

    /** Sets up a new channel: length-prefixed frames, then {@code handler} (which receives {@link Frame}s) on a worker thread. */
    public static void install(Channel ch, ChannelHandler handler) {
        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1 << 26, 0, 4, 0, 4), new LengthFieldPrepender(4), new Frame.Codec());
        ch.pipeline().addLast(WORK, handler);
    }

    public ChannelFuture write(Frame frame) {
        return channel.writeAndFlush(frame);
    }

    @Override
    public void send(MessageWrapper mw) throws Exception {
        IMessageClass<?> cls = mw.getMessageClass();
        ByteBuf body = (ByteBuf) run(channel, cls.constructor().outboundHandlers(channel), mw.msg(), false);
        write(new Frame(Frame.MESSAGE, cls.group().id(), cls.id(), mw.getMetaInformation(STREAM), null, ByteBufUtil.getBytes(body)));
        body.release();
    }

    /** Decodes a MESSAGE frame with the class that {@code group} holds for it. */
    public MessageWrapper receive(Frame frame, IMessageGroup group) throws Exception {
        IMessageClass<?> cls = frame.cls >= 0 && frame.cls < group.allClasses().size() ? group.classById(frame.cls) : null;
        if (cls == null) {
            throw new PipelineException("Unknown message class " + frame.group + "/" + frame.cls);
        }
        Object msg = run(channel, cls.constructor().inboundHandlers(channel), Unpooled.wrappedBuffer(frame.body), true);
        return new MessageWrapper(msg, cls).setEndpoint(this).addMetaInformation(STREAM, frame.text);
    }

    /** Runs a handler list in a throw-away pipeline whose channel attributes are {@code channel}'s. */
    public static Object run(Channel channel, List<ChannelHandler> handlers, Object in, boolean inbound) {
        EmbeddedChannel pipe = new AttributeSharingChannel(channel);
        for (ChannelHandler h : handlers) {
            if (inbound) {
                pipe.pipeline().addLast(h);
            } else {
                pipe.pipeline().addFirst(h);
            }
        }
        try {
            if (inbound) {
                pipe.writeInbound(in);
                return pipe.readInbound();
            }
            pipe.writeOutbound(in);
            return pipe.readOutbound();
        } finally {
            pipe.finishAndReleaseAll();
        }
    }

    public CompletableFuture<Void> ping(long timeoutMs) {
        String id = String.valueOf(pingIds.incrementAndGet());
        CompletableFuture<Void> answer = new CompletableFuture<>();
        pings.put(id, answer);
        answer.whenComplete((v, e) -> pings.remove(id));
        if (timeoutMs > 0) {
            answer.orTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        }
        write(new Frame(Frame.PING, (byte) 0, id)).addListener(w -> {
            if (!w.isSuccess()) {
                answer.completeExceptionally(w.cause());
            }
        });
        return answer;
    }

    /** Answers a PING and completes the ping of a PONG; false for other frames. */
    public boolean keepAlive(Frame frame) {
        if (frame.kind == Frame.PING) {
            write(new Frame(Frame.PONG, (byte) 0, frame.text));
        } else if (frame.kind == Frame.PONG) {
            CompletableFuture<Void> answer = pings.get(frame.text);
            if (answer != null) {
                answer.complete(null);
            }
        } else {
            return false;
        }
        return true;
    }

    /** Called once the channel is closed: fails pings still waiting. */
    public void closed() {
        pings.values().forEach(p -> p.completeExceptionally(new ClosedChannelException()));
    }

    @Override
    public String getIdentifier() {
        return peerIp + ":" + peerPort;
    }

    @Override
    public String getPeerIp() {
        return peerIp;
    }

    @Override
    public int getPeerPort() {
        return peerPort;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getIdentifier() + "]";
    }

    private static final class AttributeSharingChannel extends EmbeddedChannel {
        private final Channel real;

        AttributeSharingChannel(Channel real) {
            this.real = real;
        }

        @Override
        public <T> Attribute<T> attr(AttributeKey<T> key) {
            return real == null ? super.attr(key) : real.attr(key);
        }

        @Override
        public <T> boolean hasAttr(AttributeKey<T> key) {
            return real == null ? super.hasAttr(key) : real.hasAttr(key);
        }
    }
}
