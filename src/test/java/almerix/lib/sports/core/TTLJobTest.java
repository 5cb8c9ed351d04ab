package almerix.lib.sports.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.sports.Loopback;
import almerix.lib.sports.client.DeleteMatch;
import almerix.lib.sports.client.FeedView;
import almerix.lib.sports.client.InsertMatch;
import almerix.lib.sports.client.SportsConfig;
import almerix.lib.sports.client.SportsFeedClient;
import almerix.lib.sports.client.SportsFeedFactory;
import almerix.lib.sports.examples.SampleFeed;
import almerix.lib.sports.module.Module;

import org.junit.jupiter.api.Test;

/** Issue 7 job 5: a live partition that gets no data within its TTL is removed, and comes back when fed again. */
class TTLJobTest {

    static final PartitionKey LIVE = new PartitionKey("b1", OddType.LIVE, SportType.SOCCER);
    static final PartitionKey TODAY = new PartitionKey("b1", OddType.TODAY, SportType.SOCCER);

    /** Live TTL 2 s (check every 1 s); today and early keep their 3 min. */
    static TTLConfig shortLiveTtl() {
        TTLConfig ttl = new TTLConfig();
        // 2000 ms live TTL; half of it gives a 1000 ms check interval.
        ttl.setLivettl(2000);
        return ttl;
    }

    /** The relayer runs the check and tells its clients (TTL_REMOVE, then TTL_RESTORE); the client's own check is off. */
    @Test
    void relayerRemovesStaleLivePartitionAndRestoresItWhenFedAgain() throws Exception {
        try (Loopback.Relayer relayer = new Loopback.Relayer(
                new Module.Relayer.Aggregated(Loopback.relayerConfig(Loopback.AGGREGATED, shortLiveTtl())), null)) {
            // The relayer runs the TTL check here; the client config sets no TTL of its own.
            expireAndRestore(relayer, Loopback.clientConfig("sports_multi", relayer.port));
        }
    }

    /** The client runs its own check (TTLRemoveCheck/TTLRestoreCheck on its snapshot) under a relayer without TTL. */
    @Test
    void clientRemovesStaleLivePartitionOnItsOwnAndRestoresItWhenFedAgain() throws Exception {
        try (Loopback.Relayer relayer = new Loopback.Relayer(
                new Module.Relayer.Aggregated(Loopback.relayerConfig(Loopback.AGGREGATED, null)), null)) {
            SportsConfig config = Loopback.clientConfig("sports_multi", relayer.port);
            // Here only the client has a TTL, so any removal must come from the client's own
            // check.
            config.setTtlConfig(shortLiveTtl());
            expireAndRestore(relayer, config);
        }
    }

    /** Check interval: half the shortest TTL, 10 s when that is under 1 s, none when TTL is off. */
    @Test
    void runIntervalIsHalfTheShortestTtl() {
        TTLConfig ttl = shortLiveTtl();
        assertEquals(1000, ttl.getRunInterval());
        // Today at 1500 ms makes the shortest TTL 1500, and half of it, 750, is under 1000, so the
        // interval becomes 10000.
        ttl.setTodayttl(1500);
        assertEquals(10_000, ttl.getRunInterval());
        ttl.setEnableTtl(false);
        // TTL off means no check, shown as -1.
        assertEquals(-1, ttl.getRunInterval());
    }

    /** A live match gets no data for its TTL: the client's view loses it (today's match stays), then gets it back when fed. */
    private static void expireAndRestore(Loopback.Relayer relayer, SportsConfig clientConfig) throws Exception {
        SportsFeedClient client = new SportsFeedFactory().createFromConfig(clientConfig);
        try {
            Loopback.Recorder rec = new Loopback.Recorder();
            FeedView<SoccerMatch> view = client.view(SoccerMatch.class);
            view.register(rec);
            client.start();
            rec.await("onFullSnapshotEnd");
            // Match, event and odd of s1 all go into the live partition.
            for (IMessageClass<?> level : List.of(relayer.group.DATA_INSERT_MATCH, relayer.group.DATA_INSERT_EVENT,
                    relayer.group.DATA_INSERT_ODD)) {
                relayer.feed(level, LIVE, SampleFeed.match("s1", LIVE, 1.9f));
            }
            // s2 is fed once and never again; today's longer TTL keeps it through the test.
            relayer.feed(relayer.group.DATA_INSERT_MATCH, TODAY, SampleFeed.match("s2", TODAY, 1.7f));
            // The wait lasts until s2 is in the view, so the delete awaited next can only be the
            // TTL removal of s1.
            rec.await("onInsertMatch", c -> ((InsertMatch<?>) c.arg).after().match("s2") != null);

            // Fires once the live partition has had no data for its 2 s TTL.
            Loopback.Call removed = rec.await("onDeleteMatch");
            assertEquals("s1", ((DeleteMatch<?>) removed.arg).get().iterator().next().id());
            assertNull(view.snapshot().match("s1"));
            assertNotNull(view.snapshot().match("s2"));

            // Older calls are dropped, so the awaits below see only the restore.
            rec.clear();
            // An odd update to the removed partition brings s1 back as an insert, then the odd
            // update itself.
            relayer.feed(relayer.group.DATA_UPDATE_ODD, LIVE, SampleFeed.match("s1", LIVE, 2.1f));
            rec.await("onInsertMatch", c -> ((InsertMatch<?>) c.arg).after().match("s1") != null);
            rec.await("onUpdateOdd");
            IBetRecord odd = view.snapshot().match("s1").events().iterator().next().records().iterator().next();
            // The restored match holds the new rate, 2.1, not the 1.9 it was inserted with.
            assertEquals(2.1f, odd.rates().get(0));
        } finally {
            client.stop();
        }
    }
}
