// Stand-in for the delivery framework (almerix.lib.delivery): the subscriber behind ISubscriber, over the stand-in TCP transport.
package almerix.lib.delivery.module.subscriber;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.core.transport.Connection;
import almerix.lib.delivery.core.transport.Frame;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStopEvent;
import almerix.lib.streamfinder.StreamfinderConfig;
import almerix.service.delivery.IInProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per scope: connects to the StreamfinderConfig URI ("host:port"), says hello with scope and username, subscribes to
 * the advertised streams whose group has a processor and whose name matches one of that group's discovery regexes,
 * and hands each message to the group's processor. No reconnect: a dropped connection ends with ConsumptionErrorEvent.
 */
public class Subscriber implements ISubscriber {
    private static final Logger log = LoggerFactory.getLogger(Subscriber.class);

    private final SubscriberConfig config;
    private final List<IEndPointListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Byte, IInProcessor> processors = new ConcurrentHashMap<>();
    private final List<Link> links = new CopyOnWriteArrayList<>();

    public Subscriber(SubscriberConfig config) {
        this.config = config == null ? new SubscriberConfig() : config;
    }

    @Override
    public void attachListener(IEndPointListener listener) {
        listeners.add(listener);
    }

    @Override
    public void attachMessageGroupProcessor(IInProcessor processor) {
        processors.put(processor.messageGroup().id(), processor);
    }

    @Override
    public void startConsuming() {
        if (config.getScopes() != null) {
            config.getScopes().forEach((scope, scoped) -> links.add(new Link(scope, scoped)));
        }
    }

    @Override
    public void stopConsuming() {
        links.forEach(Link::stop);
        links.clear();
    }

    private void fire(EPEvent event) {
        for (IEndPointListener listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (RuntimeException e) {
                log.error("Listener failed on {}", event, e);
            }
        }
    }

    /** The connection of one scope. */
    private final class Link extends SimpleChannelInboundHandler<Frame> {
        private final String scope;
        private final ScopedSubscriberConfig scoped;
        private final Set<StreamId> requested = ConcurrentHashMap.newKeySet();
        private final Set<StreamId> consuming = ConcurrentHashMap.newKeySet();
        private final ChannelFuture connecting;
        private volatile Connection conn;
        private volatile boolean stopped;

        Link(String scope, ScopedSubscriberConfig scoped) {
            this.scope = scope;
            this.scoped = scoped;
            String uri = scoped.getSfConfig().getDiscoveryUri();
            String address = uri.contains("://") ? uri.substring(uri.indexOf("://") + 3) : uri;
            int colon = address.lastIndexOf(':');
            connecting = new Bootstrap().group(Connection.IO).channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel ch) {
                            Connection.install(ch, Link.this);
                        }
                    })
                    .connect(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            connecting.addListener(f -> {
                if (!f.isSuccess() && !stopped) {
                    log.error("Cannot connect scope {} to {}", scope, uri, f.cause());
                    fire(new ConsumptionErrorEvent(null, List.of()));
                }
            });
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            conn = new Connection(ctx.channel());
            StreamfinderConfig sf = scoped.getSfConfig();
            conn.write(new Frame(Frame.HELLO, (byte) 0, (byte) 0, scope, sf.getUsername(), new byte[0]));
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Frame f) throws Exception {
            if (conn.keepAlive(f)) {
                return;
            }
            StreamId id = new StreamId(f.group, f.text);
            if (f.kind == Frame.ADVERTISED) {
                onAdvertised(f.text);
            } else if (f.kind == Frame.STARTED && requested.contains(id)) {
                consuming.add(id);
                fire(new ConsumptionStartEvent(conn, List.of(id)));
            } else if (f.kind == Frame.REFUSED) {
                requested.remove(id);
                fire(new ConsumptionErrorEvent(conn, List.of(id)));
            } else if (f.kind == Frame.MESSAGE) {
                IInProcessor processor = processors.get(f.group);
                if (processor != null) {
                    processor.process(conn.receive(f, processor.messageGroup()));
                }
            }
        }

        private void onAdvertised(String identifiers) {
            Set<StreamId> advertised = new HashSet<>();
            for (String line : identifiers.split("\n")) {
                if (!line.isEmpty()) {
                    advertised.add(StreamId.parse(line));
                }
            }
            for (StreamId id : advertised) {
                if (wanted(id) && requested.add(id)) {
                    conn.write(new Frame(Frame.SUBSCRIBE, id.group, id.stream));
                }
            }
            for (StreamId id : requested) {
                if (!advertised.contains(id)) {
                    requested.remove(id);
                    conn.write(new Frame(Frame.UNSUBSCRIBE, id.group, id.stream));
                    if (consuming.remove(id)) {
                        fire(new ConsumptionErrorEvent(conn, List.of(id)));
                    }
                }
            }
        }

        private boolean wanted(StreamId id) {
            Map<String, List<String>> discovery = scoped.getDiscoveryStreams();
            List<String> regexes = discovery == null ? null : discovery.get(String.valueOf(id.group));
            return processors.containsKey(id.group) && regexes != null
                    && regexes.stream().anyMatch(regex -> Pattern.matches(regex, id.stream));
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            conn.closed();
            if (!stopped) {
                log.error("Connection of scope {} to {} dropped", scope, conn.getIdentifier());
                fire(new ConsumptionErrorEvent(conn, new ArrayList<>(requested)));
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.error("Error on scope {} connection", scope, cause);
        }

        void stop() {
            stopped = true;
            if (conn != null) {
                fire(new ConsumptionStopEvent(conn, new ArrayList<>(consuming)));
            }
            connecting.channel().close();
        }
    }
}
