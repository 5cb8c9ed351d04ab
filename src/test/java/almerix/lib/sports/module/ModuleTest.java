/*
 * Checks that the client factory and both relayer Guice modules produce working injectors. The
 * client is created with port 1 but never started, so only view creation is exercised. Each
 * relayer injector must yield exactly one processing engine, a SportsProcessingEngine, plus a
 * BotInprocessorGateway. The two differ in StreamNameMapper: the aggregated one maps
 * SOCCER_b1_LIVE to AGG, and the stream one leaves it unchanged.
 */
package almerix.lib.sports.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;

import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.sports.Loopback;
import almerix.lib.sports.client.SportsFeedClient;
import almerix.lib.sports.client.SportsFeedFactory;
import almerix.lib.sports.core.StreamNameMapper;
import almerix.lib.sports.core.TTLConfig;
import almerix.lib.sports.dispatch.network.SportsProcessingEngine;
import almerix.lib.sports.receive.memory.BotInprocessorGateway;
import almerix.service.delivery.AbstractProcessingEngine;

class ModuleTest {

    @Test
    void clientAndBothRelayerInjectorsBuild() {
        // Port 1 is never dialled because start is not called.
        SportsFeedClient client = new SportsFeedFactory().createFromConfig(Loopback.clientConfig("sports_multi", 1));
        try {
            assertNotNull(client.view(SoccerMatch.class));
        } finally {
            client.stop();
        }

        TTLConfig ttl = new TTLConfig();
        // Both relayer configs share one TTLConfig. Only the aggregated one gets a name, AGG; the
        // stream one gets an empty name.
        Injector aggregated = Guice.createInjector(new Module.Relayer.Aggregated(Loopback.relayerConfig("AGG", ttl)));
        Injector stream = Guice.createInjector(new Module.Relayer.Stream(Loopback.relayerConfig("", ttl)));
        try {
            for (Injector injector : new Injector[] {aggregated, stream}) {
                Set<AbstractProcessingEngine> engines =
                        injector.getInstance(Key.get(new TypeLiteral<Set<AbstractProcessingEngine>>() {}));
                assertEquals(SportsProcessingEngine.class, engines.iterator().next().getClass());
                assertEquals(1, engines.size());
                assertNotNull(injector.getInstance(BotInprocessorGateway.class));
            }
            assertEquals("AGG", aggregated.getInstance(StreamNameMapper.class).getOutputStreamName("SOCCER_b1_LIVE"));
            assertEquals("SOCCER_b1_LIVE", stream.getInstance(StreamNameMapper.class).getOutputStreamName("SOCCER_b1_LIVE"));
        } finally {
            // Shuts down the scheduled executor each injector hands out. It sits in finally so
            // this runs even when an assertion fails.
            aggregated.getInstance(ScheduledExecutorService.class).shutdownNow();
            stream.getInstance(ScheduledExecutorService.class).shutdownNow();
        }
    }
}
