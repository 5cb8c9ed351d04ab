package almerix.lib.sports.examples;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.List;
import java.util.Map;

import almerix.lib.delivery.module.subscriber.ScopedSubscriberConfig;
import almerix.lib.delivery.module.subscriber.SubscriberConfig;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.core.TTLConfig;
import almerix.lib.sports.dispatch.network.SportsConfig;
import almerix.lib.sports.module.Module;
import almerix.lib.sports.receive.SportsFeedInConfig;
import almerix.lib.sports.receive.memory.BotInprocessorGateway;
import almerix.lib.streamfinder.StreamfinderConfig;
import almerix.service.delivery.DeliveryServer;

/**
 * Relayer example: does the delivery host's part (serves the relayer engine on a port) and plays the in-process bot
 * that feeds soccer, tennis and basketball matches, changing a live soccer odd every two seconds.
 * Port: system property relayer.port (default 7070). With relayer.streams (comma-separated stream names) it runs the
 * per-stream relayer advertising those streams instead of the aggregated one; with relayer.upstream (host:port) it is a
 * per-stream relay that re-advertises every stream of the relayer there, consumed as sports_multi, and feeds nothing.
 */
public class RelayerExample {

    /** The subscriber config of a relayer that consumes every stream of the relayer at host:port, as sports_multi. */
    public static SubscriberConfig upstream(String uri) {
        ScopedSubscriberConfig scoped = new ScopedSubscriberConfig();
        scoped.setSfConfig(new StreamfinderConfig("sports_multi", "", uri, ""));
        scoped.setDiscoveryStreams(Map.of("70", List.of(".*")));
        SubscriberConfig config = new SubscriberConfig();
        config.setScopes(Map.of("unity", scoped));
        return config;
    }

    public static void main(String[] args) throws Exception {
        SportsFeedInConfig inConfig = new SportsFeedInConfig();
        inConfig.setTtlConfig(new TTLConfig());
        SportsConfig config = new SportsConfig();
        config.setInConfig(inConfig);
        String streams = System.getProperty("relayer.streams");
        String upstream = System.getProperty("relayer.upstream");
        SubscriberConfig upstreamConfig = null;
        com.google.inject.Module module = new Module.Relayer.Stream(config);
        if (upstream != null) {
            upstreamConfig = upstream(upstream);
        } else if (streams != null) {
            config.setStreams(List.of(streams.split(",")));
        } else {
            config.setAggregatedStreamName("SPORTS_AGGREGATED");
            module = new Module.Relayer.Aggregated(config);
        }

        Injector injector = Guice.createInjector(module);
        DeliveryServer server = new DeliveryServer(injector, upstreamConfig);
        int port = server.start(Integer.getInteger("relayer.port", 7070));
        System.out.println("Relayer listening on port " + port);
        if (upstream != null) {
            Thread.currentThread().join();
        }

        BotInprocessorGateway bot = injector.getInstance(BotInprocessorGateway.class);
        SportsFeedMessageGroup group = injector.getInstance(SportsFeedMessageGroup.class);
        PartitionKey soccerLive = new PartitionKey("b1", OddType.LIVE, SportType.SOCCER);
        PartitionKey soccerToday = new PartitionKey("b2", OddType.TODAY, SportType.SOCCER);
        PartitionKey tennisLive = new PartitionKey("b1", OddType.LIVE, SportType.TENNIS);
        PartitionKey basketballEarly = new PartitionKey("b1", OddType.EARLY, SportType.BASKETBALL);
        SampleFeed.feed(bot, group.DATA_INSERT_MATCH, soccerLive,
                SampleFeed.match("s1", soccerLive, 1.9f), SampleFeed.match("s2", soccerLive, 2.4f));
        SampleFeed.feed(bot, group.DATA_INSERT_MATCH, soccerToday, SampleFeed.match("s3", soccerToday, 1.7f));
        SampleFeed.feed(bot, group.DATA_INSERT_MATCH, tennisLive, SampleFeed.match("t1", tennisLive, 1.5f));
        SampleFeed.feed(bot, group.DATA_INSERT_MATCH, basketballEarly, SampleFeed.match("k1", basketballEarly, 1.8f));

        for (int tick = 1; ; tick++) {
            Thread.sleep(2000);
            float rate = 1.9f + (tick % 10) / 100f;
            SampleFeed.feed(bot, group.DATA_UPDATE_ODD, soccerLive, SampleFeed.match("s1", soccerLive, rate));
            System.out.println("Live odd of s1 is now " + rate);
        }
    }
}
