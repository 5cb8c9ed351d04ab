/*
 * Checks that the same relayer data reaches two clients differently depending on whether the
 * client's config excludes rate ids. Match, event and odd data for one soccer partition are fed
 * into an aggregated loopback relayer before either client starts, so the first odds each client
 * records come from its full snapshot. A later odd update is then checked on both clients. The
 * rateIds helper unwraps the first record of a recorded delta message.
 */
package almerix.lib.sports.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.sports.Loopback;
import almerix.lib.sports.Loopback.Recorder;
import almerix.lib.sports.examples.SampleFeed;
import almerix.lib.sports.module.Module;

/** Job 4: a client that excludes rate ids gets odds without them, one that keeps them gets them, side by side. */
class RateIdJobTest {

    @Test
    void oddsCarryRateIdsOnlyForClientsThatKeepThem() throws Exception {
        // The single partition all data goes to; SampleFeed gets the same key, so the match it
        // builds belongs to it.
        PartitionKey key = new PartitionKey("b1", OddType.LIVE, SportType.SOCCER);
        try (Loopback.Relayer relayer = new Loopback.Relayer(
                new Module.Relayer.Aggregated(Loopback.relayerConfig(Loopback.AGGREGATED, null)), null)) {
            // Feeding all three levels before the clients exist means the first onInsertOdd each
            // recorder sees comes from the snapshot, not a live message.
            relayer.feed(relayer.group.DATA_INSERT_MATCH, key, SampleFeed.match("r1", key, 1.5f));
            relayer.feed(relayer.group.DATA_INSERT_EVENT, key, SampleFeed.match("r1", key, 1.5f));
            relayer.feed(relayer.group.DATA_INSERT_ODD, key, SampleFeed.match("r1", key, 1.5f));
            SportsConfig excluding = Loopback.clientConfig("sports_multi", relayer.port);
            // The only difference between the two clients' configs.
            excluding.setExcludeRateId(true);
            SportsFeedClient without = new SportsFeedFactory().createFromConfig(excluding);
            SportsFeedClient with = new SportsFeedFactory()
                    .createFromConfig(Loopback.clientConfig("sports_multi", relayer.port));
            try {
                Recorder withoutIds = new Recorder();
                Recorder withIds = new Recorder();
                // Handlers are registered before start() so the snapshot callbacks are recorded
                // too.
                without.view(SoccerMatch.class).register(withoutIds);
                with.view(SoccerMatch.class).register(withIds);
                without.start();
                with.start();
                // the full snapshot's odds, then a live update
                List<String> none = Arrays.asList(null, null, null);
                List<String> ids = List.of("r1ro", "r1ru", "r1re");
                assertEquals(none, rateIds(withoutIds.await("onInsertOdd").arg));
                assertEquals(ids, rateIds(withIds.await("onInsertOdd").arg));
                // The rate changes from 1.5f to 1.7f; the ids the test expects stay the same, so
                // only the exclusion setting decides what each client sees.
                relayer.feed(relayer.group.DATA_UPDATE_ODD, key, SampleFeed.match("r1", key, 1.7f));
                assertEquals(none, rateIds(withoutIds.await("onUpdateOdd").arg));
                assertEquals(ids, rateIds(withIds.await("onUpdateOdd").arg));
            } finally {
                // Both clients are stopped even when an assertion fails; the relayer is closed
                // afterwards by the try-with-resources.
                without.stop();
                with.stop();
            }
        }
    }

    private static List<String> rateIds(Object delta) {
        // Takes the first record of the delta only; the casts assume the recorded argument is a
        // DeltaMsg holding IBetRecords.
        return ((IBetRecord) ((DeltaMsg<?>) delta).get().iterator().next()).rateIds();
    }
}
