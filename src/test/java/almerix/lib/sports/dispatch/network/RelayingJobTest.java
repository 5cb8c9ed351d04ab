/*
 * Builds relayers in process through Loopback and reads back what their advertiser publishes, as a
 * map from stream id to level. The first test compares an aggregated relayer, which advertises
 * only its aggregated name, with a stream relayer, which advertises each configured partition. The
 * second test chains two stream relayers. The source is configured with soccer and tennis streams;
 * the relay has no streams and points its upstream at the source's port. Data and advertisements
 * are followed through the relay to a client, and the test checks that they vanish once the source
 * closes.
 */
package almerix.lib.sports.dispatch.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.sports.Loopback;
import almerix.lib.sports.client.InsertMatch;
import almerix.lib.sports.client.SportsFeedClient;
import almerix.lib.sports.client.SportsFeedFactory;
import almerix.lib.sports.examples.RelayerExample;
import almerix.lib.sports.examples.SampleFeed;
import almerix.lib.sports.module.Module;
import almerix.service.delivery.Advertiser;

import org.junit.jupiter.api.Test;

/** Issue 7 job 7: what relayers advertise, and a stream relayer relaying an upstream relayer. */
class RelayingJobTest {

    static final PartitionKey SOCCER = new PartitionKey("b1", OddType.LIVE, SportType.SOCCER);
    static final PartitionKey TENNIS = new PartitionKey("b1", OddType.LIVE, SportType.TENNIS);
    /**
     * The message group id carried by every StreamId these relayers advertise.
     */
    static final byte GROUP = 70;

    /**
     * Copies the advertised ids and their levels into a plain map, so assertEquals can compare it
     * with a Map.of literal.
     */
    static Map<StreamId, Integer> advertised(Loopback.Relayer relayer) {
        Advertiser advertiser = relayer.server.getAdvertiser();
        Map<StreamId, Integer> levels = new HashMap<>();
        advertiser.advertised().forEach(id -> levels.put(id, advertiser.level(id)));
        return levels;
    }

    /** An aggregated stream name is advertised alone; `streams` are advertised each; both at the configured level. */
    @Test
    void relayersAdvertiseTheirAggregatedStreamOrEachConfiguredStream() throws Exception {
        SportsConfig aggregated = Loopback.relayerConfig(Loopback.AGGREGATED, null);
        // Once an aggregated name is set, the configured stream does not appear in the
        // advertisements. Only the AGGREGATED id does, at level 1, since no level was set.
        aggregated.setStreams(List.of(SOCCER.toString()));
        try (Loopback.Relayer relayer = new Loopback.Relayer(new Module.Relayer.Aggregated(aggregated), null)) {
            assertEquals(Map.of(new StreamId(GROUP, Loopback.AGGREGATED), 1), advertised(relayer));
        }
        SportsConfig streams = Loopback.relayerConfig("", null);
        streams.setStreams(List.of(SOCCER.toString(), TENNIS.toString()));
        // The configured level applies to every configured stream alike.
        streams.setLevel(3);
        try (Loopback.Relayer relayer = new Loopback.Relayer(new Module.Relayer.Stream(streams), null)) {
            assertEquals(Map.of(new StreamId(GROUP, SOCCER.toString()), 3, new StreamId(GROUP, TENNIS.toString()), 3),
                    advertised(relayer));
        }
    }

    /**
     * A stream relayer with neither, consuming a relayer that advertises one stream per partition, re-advertises each
     * of them at level 2, and its client gets the data fed into the upstream relayer; when the upstream goes away,
     * the advertisements go too.
     */
    @Test
    void streamRelayerReAdvertisesUpstreamStreamsAndRelaysTheirData() throws Exception {
        SportsConfig streams = Loopback.relayerConfig("", null);
        streams.setStreams(List.of(SOCCER.toString(), TENNIS.toString()));
        // source stays out of try-with-resources because the test closes it midway. The outer
        // finally closes it once more in case the test fails earlier.
        Loopback.Relayer source = new Loopback.Relayer(new Module.Relayer.Stream(streams), null);
        try (Loopback.Relayer relay = new Loopback.Relayer(
                new Module.Relayer.Stream(Loopback.relayerConfig("", null)), RelayerExample.upstream("localhost:" + source.port))) {
            // s1 is fed after the relay is up but before the client starts, so it has to pass
            // through the relay's upstream connection.
            source.feed(source.group.DATA_INSERT_MATCH, SOCCER, SampleFeed.match("s1", SOCCER, 1.9f));
            SportsFeedClient client = new SportsFeedFactory().createFromConfig(Loopback.clientConfig("sports_multi", relay.port));
            try {
                Loopback.Recorder rec = new Loopback.Recorder();
                client.view(SoccerMatch.class).register(rec);
                client.start();
                // Waits for an insert whose after-state contains s1, skipping any earlier insert
                // callbacks that do not include it yet.
                rec.await("onInsertMatch", c -> ((InsertMatch<?>) c.arg).after().match("s1") != null);
                assertEquals(Map.of(new StreamId(GROUP, SOCCER.toString()), 2, new StreamId(GROUP, TENNIS.toString()), 2),
                        advertised(relay));

                // A second match, fed while the client is connected, checks live relaying and not
                // only the initial state.
                source.feed(source.group.DATA_INSERT_MATCH, SOCCER, SampleFeed.match("s2", SOCCER, 2.4f));
                rec.await("onInsertMatch", c -> ((InsertMatch<?>) c.arg).after().match("s2") != null);

                // The set is concurrent because the listener is called from subscriber threads.
                // allDropped completes when error events have named two distinct streams, whether
                // they come in one event or several.
                Set<StreamId> dropped = ConcurrentHashMap.newKeySet();
                CompletableFuture<Void> allDropped = new CompletableFuture<>();
                client.getSubscriber().attachListener(e -> {
                    if (e instanceof ConsumptionErrorEvent && dropped.addAll(((ConsumptionErrorEvent) e).getStreams())
                            && dropped.size() == 2) {
                        allDropped.complete(null);
                    }
                });
                // Closing the upstream source is what triggers the relay's consumption errors and
                // withdrawals.
                source.close();
                allDropped.get(10, TimeUnit.SECONDS);
                // After both streams drop, the relay advertises nothing at all.
                assertEquals(Set.of(), advertised(relay).keySet());
            } finally {
                client.stop();
            }
        } finally {
            source.close();
        }
    }
}
