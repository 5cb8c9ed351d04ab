/*
 * Exercises SportsFeedFactory's two ways of building a client, from a config file name found on
 * the classpath and from a config object, against a loopback relayer, and checks that a missing or
 * null config is refused. The third test runs a stream relayer with four partitions and sets
 * sport, book and odd-type filters on the client. It checks that only one stream is consumed and
 * that only that stream's match reaches the view. A subscriber listener collects
 * ConsumptionStartEvent streams, and a keep-alive round trip acts as a barrier before the
 * assertions.
 */
package almerix.lib.sports.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.sports.Loopback;
import almerix.lib.sports.Loopback.Recorder;
import almerix.lib.sports.dispatch.network.SportsConfig;
import almerix.lib.sports.examples.SampleFeed;
import almerix.lib.sports.module.Module;

/** Issue 6: the client's configuration paths, and stream selection by sport, book and odd type. */
class SportsFeedFactoryTest {

    /**
     * Shared by the tests as the partition that passes every filter.
     */
    private static final PartitionKey SOCCER_B1_LIVE = new PartitionKey("b1", OddType.LIVE, SportType.SOCCER);

    @Test
    @SuppressWarnings("unchecked")
    void clientFromConfigFileOnClasspathReachesRelayer() throws Exception {
        try (Loopback.Relayer relayer = new Loopback.Relayer(
                new Module.Relayer.Aggregated(Loopback.relayerConfig(Loopback.AGGREGATED, null)), null)) {
            // Fed before any client exists, so match f1 arrives in the client's full snapshot.
            relayer.feed(relayer.group.DATA_INSERT_MATCH, SOCCER_B1_LIVE, SampleFeed.match("f1", SOCCER_B1_LIVE, 1.9f));
            // The relayer's port is known only now: copy the test config next to it on the classpath, with that port.
            Path template = Path.of(getClass().getResource("/sportsFeedFactoryTest.json").toURI());
            // The copy sits beside the template, so it is on the same classpath root and can be
            // found by its bare file name. Naming it after the port keeps it apart from the
            // template.
            Path file = template.resolveSibling("sportsFeedFactoryTest-" + relayer.port + ".json");
            // String.replace substitutes every occurrence of the PORT placeholder, not just the
            // first.
            Files.writeString(file, Files.readString(template, StandardCharsets.UTF_8)
                    .replace("PORT", String.valueOf(relayer.port)), StandardCharsets.UTF_8);
            SportsFeedClient client;
            try {
                // Only the file name is passed, so the factory has to find it on the classpath.
                // The file is deleted right after creation and the client still connects, which
                // shows the config is read inside createFromConfigFile.
                client = new SportsFeedFactory().createFromConfigFile(file.getFileName().toString());
            } finally {
                Files.delete(file);
            }
            Recorder recorder = new Recorder();
            client.view(SoccerMatch.class).register(recorder);
            client.start();
            try {
                // An unchecked cast of the recorded argument, hence the @SuppressWarnings on the
                // method.
                InsertMatch<IBetMatch> insert = (InsertMatch<IBetMatch>) recorder.await("onInsertMatch").arg;
                assertEquals("f1", insert.get().iterator().next().id());
            } finally {
                client.stop();
            }
        }
    }

    @Test
    void missingOrNullConfigIsRefused() {
        SportsFeedFactory factory = new SportsFeedFactory();
        // assertThrows returns the exception, so its message can be checked for the expected text
        // and passed as the failure message.
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> factory.createFromConfigFile("noSuchSportsConfig.json"));
        assertTrue(missing.getMessage().contains("Cannot find configuration"), missing.getMessage());
        // A null config object is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.createFromConfig(null));
    }

    @Test
    @SuppressWarnings("unchecked")
    void sportBookAndOddTypeFiltersSelectOnePartitionStream() throws Exception {
        // Each of the last three keys differs from SOCCER_B1_LIVE in exactly one part: book b2,
        // sport TENNIS, odd type TODAY. Each filter below therefore rules out exactly one of them.
        List<PartitionKey> keys = List.of(SOCCER_B1_LIVE, new PartitionKey("b2", OddType.LIVE, SportType.SOCCER),
                new PartitionKey("b1", OddType.LIVE, SportType.TENNIS),
                new PartitionKey("b1", OddType.TODAY, SportType.SOCCER));
        // A stream relayer rather than an aggregated one, serving one stream per key named by its
        // toString.
        SportsConfig relayerConfig = Loopback.relayerConfig("", null);
        relayerConfig.setStreams(keys.stream().map(PartitionKey::toString).collect(Collectors.toList()));
        try (Loopback.Relayer relayer = new Loopback.Relayer(new Module.Relayer.Stream(relayerConfig), null)) {
            // The match id follows the index, so p0 belongs to SOCCER_B1_LIVE and p1 to p3 to the
            // keys that should be filtered out.
            for (int i = 0; i < keys.size(); i++) {
                relayer.feed(relayer.group.DATA_INSERT_MATCH, keys.get(i), SampleFeed.match("p" + i, keys.get(i), 1.5f));
            }
            // Fully qualified because the relayer's SportsConfig, imported from the
            // dispatch.network package, has the same simple name.
            almerix.lib.sports.client.SportsConfig config = Loopback.clientConfig("sports_multi", relayer.port);
            // SOCCER drops the tennis key, b1 drops b2, and LIVE drops TODAY, leaving the first
            // key alone.
            config.setSportFilter(new ArrayList<>(List.of("SOCCER")));
            config.setBookFilter(new ArrayList<>(List.of("b1")));
            config.setOddTypeFilter(new ArrayList<>(List.of("LIVE")));
            SportsFeedClient client = new SportsFeedFactory().createFromConfig(config);
            // The listener may add from the subscriber's thread while the test thread reads the
            // list.
            List<StreamId> started = new CopyOnWriteArrayList<>();
            // Attached before start() so no ConsumptionStartEvent is missed.
            client.getSubscriber().attachListener(e -> {
                if (e instanceof ConsumptionStartEvent) {
                    started.addAll(((ConsumptionStartEvent) e).getStreams());
                }
            });
            Recorder recorder = new Recorder();
            // A view of IBetMatch rather than SoccerMatch, so a tennis match that got through
            // would also show up in the snapshot check.
            FeedView<IBetMatch> view = client.view(IBetMatch.class);
            view.register(recorder);
            client.start();
            try {
                recorder.await("onFullSnapshotEnd");
                // a keep-alive answer comes after the relayer's answers to every subscription asked before it
                for (CompletableFuture<Void> ping : client.sendKeepAlive(5000).keySet()) {
                    ping.get(10, TimeUnit.SECONDS);
                }
                // Exactly one stream was started, named after the first key.
                assertEquals(List.of("SOCCER_b1_LIVE"), started.stream().map(s -> s.stream).collect(Collectors.toList()));
                // Only p0 is in the view; p1 to p3 were fed but filtered out.
                assertEquals(Set.of("p0"), view.snapshot().matches().stream().map(IBetMatch::id)
                        .collect(Collectors.toSet()));
            } finally {
                client.stop();
            }
        }
    }
}
