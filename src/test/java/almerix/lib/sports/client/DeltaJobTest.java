/*
 * Runs a real aggregated relayer on a loopback port and checks what a client receives. The client
 * is made by SportsFeedFactory or by a Guice injector. Each test registers Recorders on views
 * before start, waits for onFullSnapshotEnd, and then feeds messages through the relayer's bot,
 * checking the delta of each callback and the snapshot after it. The helpers step and after take
 * the recorder's call count before feeding as a marker, so that an earlier callback of the same
 * name is not taken by mistake.
 */
package almerix.lib.sports.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.module.subscriber.StandAloneSubscriberModule;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.basketball.BasketballMatch;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.feed.tennis.TennisMatch;
import almerix.lib.sports.Loopback;
import almerix.lib.sports.Loopback.Call;
import almerix.lib.sports.Loopback.Recorder;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.examples.SampleFeed;
import almerix.lib.sports.module.Module;

/** Job 1: every kind of delta, reset and refresh, for each sport, reaches the view of that sport only. */
class DeltaJobTest {

    @Test
    void everyDeltaKindReachesTheViewOfItsSportOnly() throws Exception {
        try (Loopback.Relayer relayer = new Loopback.Relayer(
                new Module.Relayer.Aggregated(Loopback.relayerConfig(Loopback.AGGREGATED, null)), null)) {
            SportsFeedClient client = new SportsFeedFactory()
                    .createFromConfig(Loopback.clientConfig("sports_multi", relayer.port));
            try {
                // The loops below go over SportType.values() and rely on classes and recorders
                // holding an entry for each value; a sport missing here gives a null class or
                // recorder.
                Map<SportType, Class<? extends IBetMatch>> classes = Map.of(SportType.SOCCER, SoccerMatch.class,
                        SportType.TENNIS, TennisMatch.class, SportType.BASKETBALL, BasketballMatch.class);
                Map<SportType, Recorder> recorders = Map.of(SportType.SOCCER, new Recorder(), SportType.TENNIS,
                        new Recorder(), SportType.BASKETBALL, new Recorder());
                Map<SportType, FeedView<?>> views = new HashMap<>();
                for (SportType sport : SportType.values()) {
                    // Views and handlers are set before start, so each recorder gets the first
                    // full snapshot awaited below.
                    views.put(sport, client.view(classes.get(sport)));
                    views.get(sport).register(recorders.get(sport));
                }
                client.start();
                // All three snapshots are awaited before any feeding.
                for (Recorder r : recorders.values()) {
                    r.await("onFullSnapshotEnd");
                }
                SportsFeedMessageGroup g = relayer.group;
                for (SportType sport : SportType.values()) {
                    Recorder rec = recorders.get(sport);
                    // Each sport uses its own partition and the id "m" plus the sport, for example
                    // "mSOCCER", which the prefix check at the end relies on.
                    PartitionKey key = new PartitionKey("b1", OddType.LIVE, sport);
                    String id = "m" + sport;
                    // The steps run as inserts of match, event and odd, then updates, then deletes
                    // in reverse order, each step needing the data left by the one before.
                    DeltaMsg<?> d = step(relayer, rec, g.DATA_INSERT_MATCH, key, id, 1.5f, "onInsertMatch");
                    assertNotNull(d.after().match(id));
                    d = step(relayer, rec, g.DATA_INSERT_EVENT, key, id, 1.5f, "onInsertEvent");
                    // The sample match's event has the id of the match plus "e1", for example
                    // "mSOCCERe1".
                    assertEquals(id + "e1", ((IBetEvent) d.get().iterator().next()).id());
                    assertNotNull(d.after().match(id).event(id + "e1"));
                    d = step(relayer, rec, g.DATA_INSERT_ODD, key, id, 1.5f, "onInsertOdd");
                    assertEquals(1.5f, rate(d.after(), id));
                    d = step(relayer, rec, g.DATA_UPDATE_MATCH, key, id, 1.5f, "onUpdateMatch");
                    assertNotNull(d.after().match(id));
                    d = step(relayer, rec, g.DATA_UPDATE_EVENT, key, id, 1.5f, "onUpdateEvent");
                    assertEquals(1, d.after().match(id).events().size());
                    // The rate 1.7 differs from the 1.5 inserted, so the delta and the snapshot
                    // both show that the update took effect.
                    d = step(relayer, rec, g.DATA_UPDATE_ODD, key, id, 1.7f, "onUpdateOdd");
                    assertEquals(1.7f, ((IBetRecord) d.get().iterator().next()).rates().get(0));
                    assertEquals(1.7f, rate(d.after(), id));
                    d = step(relayer, rec, g.DATA_DELETE_ODD, key, id, 1.7f, "onDeleteOdd");
                    // Deleting the odd empties the event's records but keeps the event, just as
                    // deleting the event below keeps the match.
                    assertTrue(d.after().match(id).event(id + "e1").records().isEmpty());
                    d = step(relayer, rec, g.DATA_DELETE_EVENT, key, id, 1.7f, "onDeleteEvent");
                    assertTrue(d.after().match(id).events().isEmpty());
                    d = step(relayer, rec, g.DATA_DELETE_MATCH, key, id, 1.7f, "onDeleteMatch");
                    assertNull(d.after().match(id));

                    // a reset of one partition drops its data and keeps another partition's
                    PartitionKey other = new PartitionKey("b2", OddType.TODAY, sport);
                    // The match is put back in key, and a second match, id plus "x", goes into the
                    // partition other.
                    step(relayer, rec, g.DATA_INSERT_MATCH, key, id, 1.5f, "onInsertMatch");
                    step(relayer, rec, g.DATA_INSERT_MATCH, other, id + "x", 1.5f, "onInsertMatch");
                    // Marks how many calls came before the reset, so only a later onReset counts.
                    int n = rec.names().size();
                    relayer.feed(g.DATA_RESET, key);
                    Reset reset = (Reset) after(rec, n, "onReset");
                    // The reset delta carries the partition keys that were reset: here exactly
                    // key.
                    assertEquals(List.of(key), List.copyOf(reset.get()));
                    assertNull(reset.after().match(id));
                    assertNotNull(reset.after().match(id + "x"));
                    int m = rec.names().size();
                    relayer.feed(g.ADMIN_REFRESH, key);
                    // A refresh records the keys it names, here just key.
                    assertEquals(List.of(key), after(rec, m, "onRefresh"));
                }
                // each view and its handler saw its own sport only
                for (SportType sport : SportType.values()) {
                    // Only the "x" match is left in each view: the match in key was reset away,
                    // and the refresh removed nothing.
                    assertEquals(List.of("m" + sport + "x"),
                            views.get(sport).snapshot().matches().stream().map(IBetMatch::id).toList());
                    // Iterates over a copy of calls rather than the list the recorder keeps.
                    for (Call c : List.copyOf(recorders.get(sport).calls)) {
                        // Reset is left out because its get() holds partition keys, not matches,
                        // events or records; the plain signals have a null argument and fail
                        // instanceof.
                        if (c.arg instanceof DeltaMsg && !(c.arg instanceof Reset)) {
                            DeltaMsg<?> d = (DeltaMsg<?>) c.arg;
                            assertTrue(d.after().matches().stream().allMatch(classes.get(sport)::isInstance), c.name);
                            // Every item carried must belong to a match of this sport, checked by
                            // the id prefix.
                            assertTrue(d.get().stream().allMatch(o -> matchId(o).startsWith("m" + sport)), c.name);
                        }
                    }
                }
            } finally {
                // Stops the client before try-with-resources closes the relayer.
                client.stop();
            }
        }
    }

    @Test
    void aMatchFedInTwoPartitionsIsOneMatchToTheClient() throws Exception {
        PartitionKey b1 = new PartitionKey("b1", OddType.LIVE, SportType.SOCCER);
        // Same sport and odd type, but a different first field, so these are two partitions
        // holding the same match.
        PartitionKey b2 = new PartitionKey("b2", OddType.LIVE, SportType.SOCCER);
        try (Loopback.Relayer relayer = new Loopback.Relayer(
                new Module.Relayer.Aggregated(Loopback.relayerConfig(Loopback.AGGREGATED, null)), null)) {
            SportsFeedClient client = new SportsFeedFactory()
                    .createFromConfig(Loopback.clientConfig("sports_multi", relayer.port));
            try {
                Recorder rec = new Recorder();
                client.view(SoccerMatch.class).register(rec);
                client.start();
                rec.await("onFullSnapshotEnd");
                // Clears the snapshot callbacks, so the names checked below start with this
                // sequence.
                rec.clear();
                SportsFeedMessageGroup g = relayer.group;
                // the second partition's insert of the match is suppressed, its insert of the event becomes an
                // update, so does its delete of the event; the match goes only with its last partition
                IMessageClass<?>[] msgs = {g.DATA_INSERT_MATCH, g.DATA_INSERT_MATCH, g.DATA_INSERT_EVENT,
                    g.DATA_INSERT_EVENT, g.DATA_DELETE_EVENT, g.DATA_DELETE_MATCH, g.DATA_DELETE_MATCH};
                // keys[i] is the partition of msgs[i]: the match a1 is inserted in b1 then b2, its
                // event likewise, and then the event is deleted in b2 and the match in b2 then b1.
                PartitionKey[] keys = {b1, b2, b1, b2, b2, b2, b1};
                for (int i = 0; i < msgs.length; i++) {
                    relayer.feed(msgs[i], keys[i], SampleFeed.match("a1", keys[i], 1.5f));
                }
                // The check of the order below relies on the callbacks arriving in the order they
                // were fed, with onDeleteMatch last.
                rec.await("onDeleteMatch");
                assertEquals(List.of("onInsertMatch", "onInsertEvent", "onUpdateEvent", "onUpdateEvent",
                        "onDeleteMatch"), rec.names());
                // Call 2 is b2's insert of the event: the event now carries the states of both
                // partitions, so 2. Call 3 is b2's delete, which leaves only b1's state, so 1.
                assertEquals(2, states(rec.calls.get(2)));
                assertEquals(1, states(rec.calls.get(3)));

                // a delete of events in b1: e1 stays with b2 and becomes an update; e3 is not in the delete at all
                relayer.feed(g.DATA_INSERT_MATCH, b1, SampleFeed.match("a2", b1, 1.5f));
                relayer.feed(g.DATA_INSERT_EVENT, b1, Loopback.events("a2", b1, "e1", "e2", "e3"));
                relayer.feed(g.DATA_INSERT_MATCH, b2, SampleFeed.match("a2", b2, 1.5f));
                relayer.feed(g.DATA_INSERT_EVENT, b2, Loopback.events("a2", b2, "e1"));
                relayer.feed(g.DATA_DELETE_EVENT, b1, Loopback.events("a2", b1, "e1", "e2"));
                // No onDeleteEvent was recorded in the first part, so awaiting with no position
                // finds this one.
                DeleteEvent<?> deleted = (DeleteEvent<?>) rec.await("onDeleteEvent").arg;
                assertEquals(List.of("e2"), deleted.get().stream().map(e -> ((IBetEvent) e).id()).toList());
                assertNotNull(deleted.after().match("a2").event("e3"));
            } finally {
                client.stop();
            }
        }
    }

    @Test
    void aViewTheClientsInjectorBuildsSeesItsSnapshot() throws Exception {
        PartitionKey key = new PartitionKey("b1", OddType.LIVE, SportType.TENNIS);
        try (Loopback.Relayer relayer = new Loopback.Relayer(
                new Module.Relayer.Aggregated(Loopback.relayerConfig(Loopback.AGGREGATED, null)), null)) {
            // Fed before any client exists, so v1 can reach the client only through the first full
            // snapshot.
            relayer.feed(relayer.group.DATA_INSERT_MATCH, key, SampleFeed.match("v1", key, 1.5f));
            SportsConfig config = Loopback.clientConfig("sports_multi", relayer.port);
            // Builds the client's injector by hand from the two converted forms of the client
            // config, so that a FeedView can be asked of it below.
            Injector injector = Guice.createInjector(new StandAloneSubscriberModule(
                    SportsFeedFactory.convertSportsConfToSubscriberConf(config)),
                    new Module.Client(SportsFeedFactory.convertSportsConfToSportsFeedConf(config)));
            SportsFeedClient client = injector.getInstance(SportsFeedClient.class);
            try {
                Recorder rec = new Recorder();
                // A view of IBetMatch covers the match of any sport, here the tennis one.
                client.view(IBetMatch.class).register(rec);
                client.start();
                rec.await("onFullSnapshotEnd");
                // The FeedView obtained from the injector must show the same match, v1, as the
                // client's snapshot.
                FeedView<IBetMatch> view = injector.getInstance(Key.get(new TypeLiteral<FeedView<IBetMatch>>() {}));
                assertEquals(List.of("v1"), view.snapshot().matches().stream().map(IBetMatch::id).toList());
            } finally {
                client.stop();
            }
        }
    }

    private static int states(Call updateEvent) {
        // The number of states of the first event in an update's delta.
        return ((IBetEvent) ((DeltaMsg<?>) updateEvent.arg).get().iterator().next()).eventStates().size();
    }

    /** Feeds one message of the sample match and returns the delta of the callback it gives. */
    private static DeltaMsg<?> step(Loopback.Relayer relayer, Recorder rec, IMessageClass<?> msgClass,
            PartitionKey key, String id, float rate, String callback) throws Exception {
        // The count before feeding marks where this step's callback must appear.
        int n = rec.names().size();
        relayer.feed(msgClass, key, SampleFeed.match(id, key, rate));
        return (DeltaMsg<?>) after(rec, n, callback);
    }

    /** The argument of the first such callback after the first n recorded. */
    private static Object after(Recorder rec, int n, String callback) throws InterruptedException {
        // indexOf finds this exact call, since Call does not override equals; with n = 5, only a
        // call at index 5 or later matches.
        return rec.await(callback, c -> rec.calls.indexOf(c) >= n).arg;
    }

    private static float rate(ISnapshot<?> snapshot, String id) {
        // The first rate of the first record of the event with the match's id plus "e1".
        return snapshot.match(id).event(id + "e1").records().iterator().next().rates().get(0);
    }

    private static String matchId(Object item) {
        if (item instanceof IBetMatch) {
            return ((IBetMatch) item).id();
        }
        // Anything that is neither a match nor an event is cast to IBetRecord, and any other type
        // throws ClassCastException.
        return item instanceof IBetEvent ? ((IBetEvent) item).matchId() : ((IBetRecord) item).matchId();
    }
}
