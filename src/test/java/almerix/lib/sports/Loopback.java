/*
 * Provides what the client tests share: a relayer config and a client config aimed at localhost, a
 * soccer match built with chosen events, a relayer that owns its own Guice injector and delivery
 * server, and a handler that records every callback. A test creates a Relayer, feeds it through
 * the relayer's in-process bot, starts a client on the relayer's port and then waits on a Recorder
 * for the callbacks that the feeding causes. The Recorder is the state shared by the thread that
 * delivers callbacks and the test thread. Its methods lock the recorder, and each add wakes every
 * await that is waiting.
 */
package almerix.lib.sports;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import almerix.database.DatabaseManager;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.module.subscriber.SubscriberConfig;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.soccer.SoccerEventImpl;
import almerix.lib.feed.soccer.SoccerEventState;
import almerix.lib.feed.soccer.SoccerEventType;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.feed.soccer.SoccerMatchImpl;
import almerix.lib.feed.soccer.SoccerSegment;
import almerix.lib.sports.client.DeleteEvent;
import almerix.lib.sports.client.DeleteMatch;
import almerix.lib.sports.client.DeleteOdd;
import almerix.lib.sports.client.DeltaEventHandler;
import almerix.lib.sports.client.InsertEvent;
import almerix.lib.sports.client.InsertMatch;
import almerix.lib.sports.client.InsertOdd;
import almerix.lib.sports.client.Reset;
import almerix.lib.sports.client.UpdateEvent;
import almerix.lib.sports.client.UpdateMatch;
import almerix.lib.sports.client.UpdateOdd;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.core.TTLConfig;
import almerix.lib.sports.dispatch.network.SportsConfig;
import almerix.lib.sports.examples.SampleFeed;
import almerix.lib.sports.receive.SportsFeedInConfig;
import almerix.lib.sports.receive.memory.BotInprocessorGateway;
import almerix.service.delivery.DeliveryServer;

/** Test fixture: relayers served on free loopback ports, fed in-process, and a handler that records its callbacks. */
public final class Loopback {

    /**
     * Stream name that the tests give the aggregated relayer through relayerConfig.
     */
    public static final String AGGREGATED = "SPORTS_AGGREGATED";

    /**
     * Holds only static members and nested classes, so no instance is ever made.
     */
    private Loopback() {}

    /** A relayer config; aggregated stream name may be empty, TTL off unless given. */
    public static SportsConfig relayerConfig(String aggregatedStream, TTLConfig ttl) {
        SportsFeedInConfig in = new SportsFeedInConfig();
        // With no ttl given, a default TTLConfig is built and its TTL disabled; a ttl that is
        // given is used as it stands, whether enabled or not.
        if (ttl == null) {
            ttl = new TTLConfig();
            ttl.setEnableTtl(false);
        }
        in.setTtlConfig(ttl);
        SportsConfig config = new SportsConfig();
        // Passed through unchanged, so an empty or null name reaches SportsConfig as it is.
        config.setAggregatedStreamName(aggregatedStream);
        config.setInConfig(in);
        return config;
    }

    /** A client config for a seeded user and a relayer on this machine, TTL off, rate ids kept. */
    public static almerix.lib.sports.client.SportsConfig clientConfig(String user, int port) {
        // The address is "localhost:" plus the port, so port 41234 gives "localhost:41234"; the
        // second argument is left empty.
        almerix.lib.sports.client.SportsConfig config =
                new almerix.lib.sports.client.SportsConfig(user, "", "localhost:" + port);
        config.getTtlConfig().setEnableTtl(false);
        config.setExcludeRateId(false);
        return config;
    }

    /** The match with just these events, each with its state in the partition and no records. */
    public static IBetMatch events(String matchId, PartitionKey key, String... eventIds) {
        // The cast assumes SampleFeed.match returns a SoccerMatch, and any other type throws here;
        // only the fields of the match itself are reused, not its events.
        SoccerMatch m = (SoccerMatch) SampleFeed.match(matchId, key, 1.5f);
        List<IBetEvent> events = new ArrayList<>();
        // Passing no event ids gives a match with an empty event list.
        for (String e : eventIds) {
            // Each event gets exactly one state, built from key, matchId and its own id, with
            // fixed numbers, so the events differ only by id.
            events.add(new SoccerEventImpl(e, new ArrayList<>(), new ArrayList<>(List.of(new SoccerEventState(12, key,
                    matchId, e, 1, 0, 0, 1, SoccerSegment.FIRST_HALF, 1))), matchId, SoccerEventType.MAIN, new HashMap<>()));
        }
        // The match is rebuilt with the sample's participants, start time, league and metadata,
        // and with the new event list in place of the sample's.
        return new SoccerMatchImpl(m.participantOne(), m.participantTwo(), m.startTime(), events, matchId, m.league(),
                m.meta(), m.leagueType(), m.gender(), m.getCountry());
    }

    /**
     * One relayer per test; close stops its server, so tests open it with try-with-resources or
     * close it in an AfterEach.
     */
    public static class Relayer implements AutoCloseable {
        public final Injector injector;
        public final DeliveryServer server;
        public final int port;
        public final BotInprocessorGateway bot;
        public final SportsFeedMessageGroup group;

        public Relayer(com.google.inject.Module module, SubscriberConfig upstream) throws Exception {
            injector = Guice.createInjector(module);
            // the user database starts lazily on the first subscription and can take seconds: start it here
            injector.getInstance(DatabaseManager.class).getEM().close();
            server = new DeliveryServer(injector, upstream);
            // The server is started on port 0, and the port that start returns is kept as the one
            // clients must connect to.
            port = server.start(0);
            // The bot and the message group come from this relayer's own injector, so anything fed
            // through them goes into this relayer.
            bot = injector.getInstance(BotInprocessorGateway.class);
            group = injector.getInstance(SportsFeedMessageGroup.class);
        }

        public void feed(IMessageClass<?> msgClass, PartitionKey key, IBetMatch... matches) throws Exception {
            // msgClass is expected to be one of the message classes of group, such as
            // DATA_INSERT_MATCH.
            SampleFeed.feed(bot, msgClass, key, matches);
        }

        @Override
        public void close() {
            // Stopping the server is the only cleanup done here.
            server.stop();
        }
    }

    /** One recorded callback: its name ("onInsertMatch", ...) and its argument (null for the plain signals). */
    public static class Call {
        /**
         * Exactly the callback's method name; tests match on this string.
         */
        public final String name;
        public final Object arg;

        /**
         * Package-private: only the Recorder creates calls.
         */
        Call(String name, Object arg) {
            this.name = name;
            this.arg = arg;
        }

        @Override
        public String toString() {
            // Only the name, so the failure message of await lists the callback names in the order
            // they arrived.
            return name;
        }
    }

    /**
     * Raw types are needed because onRefresh takes a raw List. calls is public; reading it while
     * callbacks are still arriving should be done under the recorder's lock, as FilterJobTest.seen
     * does.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static class Recorder implements DeltaEventHandler {
        // Holds every callback in the order it arrived, and only clear empties it.
        public final List<Call> calls = new ArrayList<>();

        synchronized void add(String name, Object arg) {
            calls.add(new Call(name, arg));
            // Wakes every await that is waiting on this recorder, whatever name it wants, so each
            // one rescans the list.
            notifyAll();
        }

        /** Waits (10 s at most) for a call that matches, after any earlier one, and returns it. */
        public synchronized Call await(String name, Predicate<Call> test) throws InterruptedException {
            // The deadline is fixed once, so the 10 s cover the whole wait and not each wake-up.
            long end = System.currentTimeMillis() + 10_000;
            while (true) {
                // Scans from the start every time, so a call recorded before await began still
                // matches, and the earliest match is returned; callers who want a later position
                // say so in test.
                for (Call c : calls) {
                    if (c.name.equals(name) && test.test(c)) {
                        return c;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("No " + name + " in " + calls);
                }
                // wait releases the lock so that add can run. A wake-up with no match just loops;
                // for example, 9.5 s in, it waits at most 500 ms more.
                wait(left);
            }
        }

        public Call await(String name) throws InterruptedException {
            // Matches any call of that name, earlier ones included, so awaiting
            // "onFullSnapshotEnd" returns at once if it was already recorded.
            return await(name, c -> true);
        }

        public synchronized List<String> names() {
            // The copy is made under the lock, so its size is a stable count that tests use as a
            // position marker.
            List<String> names = new ArrayList<>();
            calls.forEach(c -> names.add(c.name));
            return names;
        }

        public synchronized void clear() {
            // After this, awaits no longer find the calls made before.
            calls.clear();
        }

        // Each callback records its own method name and its delta.
        @Override public void onInsertMatch(InsertMatch delta) { add("onInsertMatch", delta); }
        @Override public void onUpdateMatch(UpdateMatch delta) { add("onUpdateMatch", delta); }
        @Override public void onDeleteMatch(DeleteMatch delta) { add("onDeleteMatch", delta); }
        @Override public void onInsertEvent(InsertEvent delta) { add("onInsertEvent", delta); }
        @Override public void onUpdateEvent(UpdateEvent delta) { add("onUpdateEvent", delta); }
        @Override public void onDeleteEvent(DeleteEvent delta) { add("onDeleteEvent", delta); }
        @Override public void onInsertOdd(InsertOdd delta) { add("onInsertOdd", delta); }
        @Override public void onUpdateOdd(UpdateOdd delta) { add("onUpdateOdd", delta); }
        @Override public void onDeleteOdd(DeleteOdd delta) { add("onDeleteOdd", delta); }
        @Override public void onReset(Reset resetKeys) { add("onReset", resetKeys); }
        // Plain signals record a null argument.
        @Override public void onSwitchFilterStart() { add("onSwitchFilterStart", null); }
        @Override public void onSwitchFilterEnd() { add("onSwitchFilterEnd", null); }
        @Override public void onFullSnapshotStart() { add("onFullSnapshotStart", null); }
        @Override public void onFullSnapshotEnd() { add("onFullSnapshotEnd", null); }
        @Override public void onSwitchFilterFail() { add("onSwitchFilterFail", null); }
        // The raw key list is stored as given; tests compare it to a list of PartitionKey.
        @Override public void onRefresh(List keys) { add("onRefresh", keys); }
    }
}
