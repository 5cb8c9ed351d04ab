/*
 * Tests a client-side filter on a view, and an upstream filter that is either set in the feed-in
 * config before start or switched later through setUpStreamFilter, whose future completes with a
 * boolean. Before each test a fresh aggregated relayer holds matches f1 and f2, each with a match,
 * an event and an odd in one soccer partition. After each test the client is stopped if one was
 * made, and then the relayer is closed. ids reads the match ids in a snapshot, and seen reads the
 * match ids in the recorded deltas.
 */
package almerix.lib.sports.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.sports.Loopback;
import almerix.lib.sports.Loopback.Recorder;
import almerix.lib.sports.codec.FilterData;
import almerix.lib.sports.examples.SampleFeed;
import almerix.lib.sports.module.Module;
import almerix.lib.sports.receive.SportsFeedInConfig;
import almerix.model.IDataFilterRule;
import almerix.model.filter.GeneralDataFilter;
import almerix.model.filterrules.MatchIdFilterRule;

/** Jobs 2 and 3: a client-side view filter, and a server-side filter set at start and switched later. */
class FilterJobTest {

    /**
     * The partition that every insert and odd update in these tests uses.
     */
    private final PartitionKey key = new PartitionKey("b1", OddType.LIVE, SportType.SOCCER);
    private Loopback.Relayer relayer;
    /**
     * Set by each test; it stays null if a test fails before making one, and stop checks for that.
     */
    private SportsFeedClient client;

    @BeforeEach
    void relayerWithTwoMatches() throws Exception {
        relayer = new Loopback.Relayer(new Module.Relayer.Aggregated(
                Loopback.relayerConfig(Loopback.AGGREGATED, null)), null);
        // Fed before any client starts, so f1 and f2 are there for the client's first full
        // snapshot.
        insert("f1");
        insert("f2");
    }

    @AfterEach
    void stop() {
        if (client != null) {
            client.stop();
        }
        // Closed after the client is stopped, and also when no client was made.
        relayer.close();
    }

    @Test
    void viewFilterShowsOnlyTheListedMatches() throws Exception {
        client = new SportsFeedFactory().createFromConfig(Loopback.clientConfig("sports_multi", relayer.port));
        GeneralDataFilter filter = new GeneralDataFilter();
        // f3 is listed but not yet fed; inserted after start, it must reach the view through
        // deltas.
        filter.setFilterRules(List.of(new MatchIdFilterRule(List.of("f1", "f3"))));
        FeedView<SoccerMatch> view = client.view(filter, SoccerMatch.class);
        Recorder rec = new Recorder();
        view.register(rec);
        // a view with another filter gets a group of its own
        GeneralDataFilter other = new GeneralDataFilter();
        other.setFilterRules(List.of(new MatchIdFilterRule(List.of("f2"))));
        Recorder recOther = new Recorder();
        // A second view, filtered to f2 only, on the same client.
        client.view(other, SoccerMatch.class).register(recOther);
        client.start();
        rec.await("onFullSnapshotEnd");
        insert("f3");
        insert("f4");
        // Updates f4, which neither view keeps, then f2 for the other view, then f1 last, so one
        // onUpdateOdd on each recorder shows that the earlier updates were dealt with.
        updateOdds("f4", "f2", "f1");
        rec.await("onUpdateOdd");
        recOther.await("onUpdateOdd");
        assertEquals(Set.of("f1", "f3"), ids(view.snapshot()));
        assertEquals(Set.of("f1", "f3"), seen(rec));
        assertEquals(Set.of("f2"), seen(recOther));
    }

    @Test
    void serverFilterSendsOnlyTheListedMatchesAndSwitches() throws Exception {
        Recorder rec = new Recorder();
        // The upstream filter keeps only f1 from the start.
        FeedView<SoccerMatch> view = startWithServerFilter(rec, "f1");
        updateOdds("f2", "f1");
        rec.await("onUpdateOdd");
        assertEquals(Set.of("f1"), seen(rec));
        assertEquals(Set.of("f1"), ids(view.snapshot()));

        rec.clear();
        // The switch must complete true within 10 s, and the start and end signals both arrive.
        assertTrue(client.setUpStreamFilter(matchIds("f2")).get(10, TimeUnit.SECONDS));
        rec.await("onSwitchFilterStart");
        rec.await("onSwitchFilterEnd");
        // After the switch, f1 is gone from the snapshot and f2 is in it.
        assertEquals(Set.of("f2"), ids(view.snapshot()));
        rec.clear();
        updateOdds("f1", "f2");
        rec.await("onUpdateOdd");
        assertEquals(Set.of("f2"), seen(rec));

        // Asking again for the filter already in place is expected to complete false.
        assertFalse(client.setUpStreamFilter(matchIds("f2")).get(10, TimeUnit.SECONDS));
    }

    @Test
    void serverFilterDeletesAMatchWithItsLastEventAndKeepsItToItsOwnPartitions() throws Exception {
        Recorder rec = new Recorder();
        FeedView<SoccerMatch> view = startWithServerFilter(rec, "f1", "f2");
        // The sample f2 has a single event, so deleting it in key removes f2's last event and the
        // client gets onDeleteMatch.
        relayer.feed(relayer.group.DATA_DELETE_EVENT, key, SampleFeed.match("f2", key, 1.5f));
        rec.await("onDeleteMatch");
        assertEquals(Set.of("f1"), ids(view.snapshot()));

        // another partition's insert of events for f1 and of an event of f2 the client never had: f2 stays in key only
        insert("f2");
        PartitionKey b2 = new PartitionKey("b2", OddType.LIVE, SportType.SOCCER);
        rec.clear();
        relayer.feed(relayer.group.DATA_INSERT_MATCH, b2, SampleFeed.match("f1", b2, 1.5f));
        // One message carries both f1's sample match and f2 with event f2x, though f2 was never
        // inserted as a match in b2.
        relayer.feed(relayer.group.DATA_INSERT_EVENT, b2, SampleFeed.match("f1", b2, 1.5f), Loopback.events("f2", b2, "f2x"));
        // Awaits the update that b2's insert of f1's event gives, f1's event being already held
        // from key.
        rec.await("onUpdateEvent");
        rec.clear();
        // The same delete again removes f2's only event in key, so the client again deletes the
        // match, leaving f1.
        relayer.feed(relayer.group.DATA_DELETE_EVENT, key, SampleFeed.match("f2", key, 1.5f));
        rec.await("onDeleteMatch");
        assertEquals(Set.of("f1"), ids(view.snapshot()));
    }

    @Test
    void filterSetBeforeStartAppliesAtOnceAndRemovingItSendsAll() throws Exception {
        client = new SportsFeedFactory().createFromConfig(Loopback.clientConfig("sports_multi", relayer.port));
        FeedView<SoccerMatch> view = client.view(SoccerMatch.class);
        Recorder rec = new Recorder();
        view.register(rec);
        // no stream yet: the filter is the initial one, taken at once and sent when consumption starts
        assertTrue(client.setUpStreamFilter(matchIds("f1")).getNow(false));
        client.start();
        rec.await("onFullSnapshotEnd");
        assertEquals(Set.of("f1"), ids(view.snapshot()));

        // null removes the filter, so after the switch both f1 and f2 are in the snapshot.
        assertTrue(client.setUpStreamFilter(null).get(10, TimeUnit.SECONDS));
        rec.await("onSwitchFilterEnd");
        assertEquals(Set.of("f1", "f2"), ids(view.snapshot()));
    }

    /** Starts a client whose server-side filter keeps the given matches, with rec on its soccer view. */
    private FeedView<SoccerMatch> startWithServerFilter(Recorder rec, String... ids) throws Exception {
        SportsConfig config = Loopback.clientConfig("sports_multi", relayer.port);
        SportsFeedInConfig in = SportsFeedFactory.convertSportsConfToSportsFeedConf(config);
        // The filter is put into the feed-in config, and the client is then made from the
        // converted subscriber config together with this in-config.
        in.setFilterData(matchIds(ids));
        client = new SportsFeedFactory().createFromSubscriberConf(
                SportsFeedFactory.convertSportsConfToSubscriberConf(config), in);
        FeedView<SoccerMatch> view = client.view(SoccerMatch.class);
        view.register(rec);
        client.start();
        rec.await("onFullSnapshotEnd");
        return view;
    }

    private void insert(String id) throws Exception {
        IBetMatch m = SampleFeed.match(id, key, 1.5f);
        // Match, event and odd are fed in that order, each in key.
        relayer.feed(relayer.group.DATA_INSERT_MATCH, key, m);
        relayer.feed(relayer.group.DATA_INSERT_EVENT, key, m);
        relayer.feed(relayer.group.DATA_INSERT_ODD, key, m);
    }

    /** Updates the odd of each match in turn: a callback for the last one means the ones before were dealt with. */
    private void updateOdds(String... ids) throws Exception {
        for (String id : ids) {
            // Rate 1.7 differs from the 1.5 inserted, so each message is a real change of the odd.
            relayer.feed(relayer.group.DATA_UPDATE_ODD, key, SampleFeed.match(id, key, 1.7f));
        }
    }

    private static FilterData matchIds(String... ids) {
        // Wraps one MatchIdFilterRule with the given ids; "test" is just the first argument of
        // FilterData.
        return new FilterData("test", List.<IDataFilterRule>of(new MatchIdFilterRule(List.of(ids))));
    }

    private static Set<String> ids(ISnapshot<?> snapshot) {
        return snapshot.matches().stream().map(IBetMatch::id).collect(Collectors.toSet());
    }

    /** The ids of the matches that the recorded deltas carry or touch. */
    private static Set<String> seen(Recorder rec) {
        // Locks the same monitor that add uses, so calls cannot change while it is streamed.
        synchronized (rec) {
            // Reset and the plain signals are skipped, as in DeltaJobTest; each remaining item
            // maps to its own match's id.
            return rec.calls.stream().filter(c -> c.arg instanceof DeltaMsg && !(c.arg instanceof Reset))
                    .flatMap(c -> ((DeltaMsg<?>) c.arg).get().stream())
                    .map(o -> o instanceof IBetMatch ? ((IBetMatch) o).id()
                            : o instanceof IBetEvent ? ((IBetEvent) o).matchId() : ((IBetRecord) o).matchId())
                    .collect(Collectors.toSet());
        }
    }
}
