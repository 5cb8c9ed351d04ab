// Stand-in for the delivery service (almerix.service.delivery): hosts processing engines on a TCP port (loopback, no TLS).
package almerix.service.delivery;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.delivery.core.transport.Connection;
import almerix.lib.delivery.core.transport.Frame;
import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.Subscriber;
import almerix.lib.delivery.module.subscriber.SubscriberConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: {@code DeliveryServer server = new DeliveryServer(injector, upstream); int port = server.start(0); ... server.stop();}
 * Clients point their StreamfinderConfig URI at "localhost:" + port.
 */
public class DeliveryServer {
    private static final Logger log = LoggerFactory.getLogger(DeliveryServer.class);

    private final List<AbstractProcessingEngine> engines;
    private final Map<Byte, AbstractProcessingEngine> byGroup = new ConcurrentHashMap<>();
    private final SubscriberConfig upstream;
    private final Advertiser advertiser = new Advertiser(this::pushAdvertisement);
    private final StreamRegistry registry = new StreamRegistry();
    private final Set<ServerEndPoint> greeted = ConcurrentHashMap.newKeySet();
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private int port = -1;

    /** {@code upstream} (may be null or name no scope) configures the subscriber each engine gets. */
    public DeliveryServer(Collection<? extends AbstractProcessingEngine> engines, SubscriberConfig upstream) {
        this.engines = new ArrayList<>(engines);
        this.upstream = upstream;
    }

    /** Hosts the engines bound in the injector's {@code Multibinder<AbstractProcessingEngine>}. */
    public DeliveryServer(Injector injector, SubscriberConfig upstream) {
        this(injector.getInstance(Key.get(new TypeLiteral<Set<AbstractProcessingEngine>>() {})), upstream);
    }

    /** Starts the engines and listens on 127.0.0.1:{@code port} (0 = any free port); returns the port. */
    public synchronized int start(int port) throws InterruptedException {
        for (AbstractProcessingEngine engine : engines) {
            byGroup.putIfAbsent(engine.getMessageGroup().id(), engine);
            engine.attach(new Subscriber(upstream), advertiser, registry);
            engine.onStartUp();
            engine.getSubscriber().startConsuming();
        }
        Channel server = new ServerBootstrap().group(Connection.IO).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        channels.add(ch);
                        Connection.install(ch, new Session(new ServerEndPoint(ch)));
                    }
                })
                .bind("127.0.0.1", port).sync().channel();
        channels.add(server);
        this.port = ((InetSocketAddress) server.localAddress()).getPort();
        log.info("Delivery server listening on port {}", this.port);
        return this.port;
    }

    /** The streams the engines advertise. */
    public Advertiser getAdvertiser() {
        return advertiser;
    }

    /** The bound port, -1 before {@link #start(int)}. */
    public int getPort() {
        return port;
    }

    /** Stops the engines' subscribers and closes the port and all client connections. */
    public synchronized void stop() {
        if (port < 0) {
            return;
        }
        engines.forEach(e -> e.getSubscriber().stopConsuming());
        channels.close().syncUninterruptibly();
    }

    private Frame advertisement() {
        String ids = advertiser.advertised().stream().map(StreamId::getIdentifier).collect(Collectors.joining("\n"));
        return new Frame(Frame.ADVERTISED, (byte) 0, ids);
    }

    private void pushAdvertisement() {
        Frame frame = advertisement();
        greeted.forEach(ep -> ep.write(frame));
    }

    /** One client connection. */
    private final class Session extends SimpleChannelInboundHandler<Frame> {
        private final ServerEndPoint ep;

        Session(ServerEndPoint ep) {
            this.ep = ep;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Frame f) throws Exception {
            if (ep.keepAlive(f)) {
                return;
            }
            AbstractProcessingEngine engine = byGroup.get(f.group);
            StreamId id = new StreamId(f.group, f.text);
            if (f.kind == Frame.HELLO) {
                ep.setData("scope", f.text);
                ep.setData("username", f.text2);
                greeted.add(ep);
                ep.write(advertisement());
            } else if (f.kind == Frame.SUBSCRIBE) {
                boolean accepted = engine != null && advertiser.isAdvertised(id) && accepts(engine, id.stream);
                if (accepted) {
                    registry.add(ep, id);
                    engine.startPublishing(ep, id.stream);
                }
                ep.write(new Frame(accepted ? Frame.STARTED : Frame.REFUSED, f.group, f.text));
            } else if (f.kind == Frame.UNSUBSCRIBE && engine != null && registry.remove(ep, id)) {
                engine.actOnStreamDeRegistrationRequest(ep, id.stream);
            } else if (f.kind == Frame.MESSAGE && engine != null) {
                engine.getOutProcessor().process(ep.receive(f, engine.getMessageGroup()));
            }
        }

        private boolean accepts(AbstractProcessingEngine engine, String stream) {
            try {
                return engine.actOnStreamRegistrationRequest(ep, stream);
            } catch (RuntimeException e) {
                log.warn("Subscription of {} to {} refused: {}", ep.getIdentifier(), stream, e.toString());
                return false;
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            greeted.remove(ep);
            for (AbstractProcessingEngine engine : engines) {
                try {
                    engine.actOnEndPointDiscontinued(ep);
                } catch (RuntimeException e) {
                    log.error("Engine failed on the end of {}", ep.getIdentifier(), e);
                }
            }
            registry.removeAll(ep);
            ep.closed();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.error("Error on connection {}", ep.getIdentifier(), cause);
        }
    }
}
