/*
 * Runs an aggregated relayer in process, seeded with one live soccer match, and connects feed
 * clients to its port. The tests cover the snapshot-then-update flow, per-user refusal and
 * keep-alive. Each test starts its own relayer through startRelayer, and every client goes into
 * the clients list so that tearDown can stop it before the relayer closes. Client outcomes are
 * seen in two ways: a Recorder on the soccer view captures callback names and arguments, and a
 * queue attached to the subscriber collects consumption events, which next reads with a ten-second
 * limit.
 */
package almerix.lib.sports.dispatch.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.sports.Loopback;
import almerix.lib.sports.Loopback.Recorder;
import almerix.lib.sports.client.FeedView;
import almerix.lib.sports.client.SportsFeedClient;
import almerix.lib.sports.client.SportsFeedFactory;
import almerix.lib.sports.client.UpdateOdd;
import almerix.lib.sports.examples.SampleFeed;
import almerix.lib.sports.module.Module;

/** Issue 5: a relayer served over loopback, its clients, access control and keep-alive. */
class RelayerServiceTest {

    /**
     * The one partition that all tests feed into.
     */
    private static final PartitionKey LIVE = new PartitionKey("b1", OddType.LIVE, SportType.SOCCER);

    /**
     * Holds every client started here, so they are stopped even when an assertion fails midway.
     */
    private final List<SportsFeedClient> clients = new ArrayList<>();
    private Loopback.Relayer relayer;

    @AfterEach
    void tearDown() {
        clients.forEach(SportsFeedClient::stop);
        // Guards tearDown for a test that fails before startRelayer assigns the field.
        if (relayer != null) {
            relayer.close();
        }
    }

    private void startRelayer() throws Exception {
        // The null upstream means data reaches this relayer only through feed calls.
        relayer = new Loopback.Relayer(new Module.Relayer.Aggregated(Loopback.relayerConfig(Loopback.AGGREGATED, null)),
                null);
        // m1 is fed before any client connects, so it arrives as part of the first full snapshot
        // rather than as an update.
        relayer.feed(relayer.group.DATA_INSERT_MATCH, LIVE, SampleFeed.match("m1", LIVE, 1.9f));
    }

    /** Starts a client of the user with a recorder on its soccer view; the subscriber's events go to {@code events}. */
    @SuppressWarnings("unchecked")
    private SportsFeedClient client(String user, Recorder recorder, BlockingQueue<EPEvent> events) {
        SportsFeedClient client = new SportsFeedFactory().createFromConfig(Loopback.clientConfig(user, relayer.port));
        clients.add(client);
        // The recorder and the listener are attached before start, so the first callbacks and
        // events are not missed.
        client.view(SoccerMatch.class).register(recorder);
        client.getSubscriber().attachListener(events::add);
        client.start();
        return client;
    }

    private static EPEvent next(BlockingQueue<EPEvent> events) throws InterruptedException {
        // poll gives null after ten seconds with no event, which turns a stalled connection into a
        // failed assertion instead of a hang.
        EPEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event, "no consumption event");
        return event;
    }

    @Test
    @SuppressWarnings("unchecked")
    void clientGetsFullSnapshotThenLiveUpdate() throws Exception {
        startRelayer();
        Recorder recorder = new Recorder();
        SportsFeedClient client = new SportsFeedFactory().createFromConfig(
                Loopback.clientConfig("sports_multi", relayer.port));
        clients.add(client);
        FeedView<SoccerMatch> view = client.view(SoccerMatch.class);
        view.register(recorder);
        client.start();

        // The expected sequence is snapshot start, a reset, then m1 inserted from the match down
        // to its odd, then the end marker.
        recorder.await("onFullSnapshotEnd");
        assertEquals(List.of("onFullSnapshotStart", "onReset", "onInsertMatch", "onInsertEvent", "onInsertOdd",
                "onFullSnapshotEnd"), recorder.names());

        // Feeding m1 again with rate 2.2 as an update-odd message must reach the client as
        // onUpdateOdd. The first rate of its first record must be the new 2.2.
        relayer.feed(relayer.group.DATA_UPDATE_ODD, LIVE, SampleFeed.match("m1", LIVE, 2.2f));
        UpdateOdd<IBetRecord> update = (UpdateOdd<IBetRecord>) recorder.await("onUpdateOdd").arg;
        assertEquals(2.2f, update.get().iterator().next().rates().get(0));
        assertEquals("m1", view.snapshot().match("m1").id());
    }

    @Test
    void relayerRefusesDisallowedIpAndConnectionsPastTheLimit() throws Exception {
        startRelayer();
        Recorder remote = new Recorder();
        BlockingQueue<EPEvent> remoteEvents = new LinkedBlockingQueue<>();
        // The test name ties this refusal to remote_user's address not being allowed. The first
        // event the client sees is an error, not a start.
        client("remote_user", remote, remoteEvents);
        assertInstanceOf(ConsumptionErrorEvent.class, next(remoteEvents));

        Recorder first = new Recorder();
        BlockingQueue<EPEvent> firstEvents = new LinkedBlockingQueue<>();
        SportsFeedClient firstClient = client("sports_user", first, firstEvents);
        assertInstanceOf(ConsumptionStartEvent.class, next(firstEvents));
        first.await("onFullSnapshotEnd");

        Recorder second = new Recorder();
        BlockingQueue<EPEvent> secondEvents = new LinkedBlockingQueue<>();
        // A second connection of sports_user is refused while the first one still holds its slot.
        client("sports_user", second, secondEvents);
        assertInstanceOf(ConsumptionErrorEvent.class, next(secondEvents));

        firstClient.stop();
        clients.remove(firstClient);
        // The relayer counts sockets per "unity" and user, asynchronously. This loop polls every
        // 50 ms for up to ten seconds until the stopped client's socket is released. A third
        // connection tried sooner could still be refused.
        SocketCounter counter = relayer.injector.getInstance(SocketCounter.class);
        long end = System.currentTimeMillis() + 10_000;
        while (counter.count("unity", "sports_user").toCompletableFuture().get() > 0
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Recorder third = new Recorder();
        BlockingQueue<EPEvent> thirdEvents = new LinkedBlockingQueue<>();
        client("sports_user", third, thirdEvents);
        assertInstanceOf(ConsumptionStartEvent.class, next(thirdEvents));
        third.await("onInsertMatch");
        // Refused clients must get no view callbacks at all. The supplier prints the recorded
        // names if they did.
        assertTrue(remote.names().isEmpty(), remote.names()::toString);
        assertTrue(second.names().isEmpty(), second.names()::toString);
    }

    @Test
    void keepAliveCompletesForEachRelayerEndpoint() throws Exception {
        startRelayer();
        Recorder recorder = new Recorder();
        SportsFeedClient client = client("sports_multi", recorder, new LinkedBlockingQueue<>());
        recorder.await("onFullSnapshotEnd");

        // Keep-alive returns one future per connected endpoint, with a 5000 ms timeout each. With
        // a single relayer there is exactly one future. get throws, failing the test, if the ping
        // fails or no answer comes within ten seconds.
        Map<CompletableFuture<Void>, IEndPoint> pings = client.sendKeepAlive(5000);
        assertEquals(1, pings.size());
        for (CompletableFuture<Void> ping : pings.keySet()) {
            ping.get(10, TimeUnit.SECONDS);
        }
    }
}
