/*
 * Tests what stopping does: a client's stop() ends its consumption and frees the single connection
 * allowed to sports_user, and removeView and unregister cut off callbacks while other handlers
 * keep receiving them. The start helper builds a client, registers a recorder on its soccer view
 * and starts it. The first helper returns a future completed by the first subscriber event of a
 * given type. Recorders are cleared before the final feed, so any callback they record afterwards
 * would be one a stopped or removed handler should not have received.
 */
package almerix.lib.sports.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStopEvent;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.sports.Loopback;
import almerix.lib.sports.examples.SampleFeed;
import almerix.lib.sports.module.Module;

import org.junit.jupiter.api.Test;

/** Issue 7 job 6: stopping views and clients. */
class StopJobTest {

    /**
     * Fed only after the clients are running, to see who still receives live data.
     */
    static final PartitionKey LIVE = new PartitionKey("b1", OddType.LIVE, SportType.SOCCER);

    /** A started client of sports_user with a recorder on its soccer view. */
    static SportsFeedClient start(Loopback.Relayer relayer, Loopback.Recorder rec) {
        // A fresh factory and a sports_user config on each call.
        SportsFeedClient client = new SportsFeedFactory().createFromConfig(Loopback.clientConfig("sports_user", relayer.port));
        // The recorder is registered before start() so the full snapshot is recorded.
        client.view(SoccerMatch.class).register(rec);
        client.start();
        return client;
    }

    /** The first of `type` the client's subscriber fires. */
    static CompletableFuture<EPEvent> first(SportsFeedClient client, Class<? extends EPEvent> type) {
        // The listener stays attached after the first match. Later events of the type call
        // complete again, which has no effect on an already completed CompletableFuture.
        CompletableFuture<EPEvent> event = new CompletableFuture<>();
        client.getSubscriber().attachListener(e -> {
            if (type.isInstance(e)) {
                event.complete(e);
            }
        });
        // Returned before any event fires, so callers attach it before the action whose event they
        // await.
        return event;
    }

    /** sports_user may hold one connection: a second is refused until stop() ends the first, then one gets in. */
    @Test
    void stopEndsConsumptionAndLetsAnotherConnectionOfTheUserIn() throws Exception {
        try (Loopback.Relayer relayer = new Loopback.Relayer(
                new Module.Relayer.Aggregated(Loopback.relayerConfig(Loopback.AGGREGATED, null)), null)) {
            // The variable first is a Recorder; calls written as first(...) still resolve to the
            // static helper method.
            Loopback.Recorder first = new Loopback.Recorder();
            SportsFeedClient client = start(relayer, first);
            // Attached while the client runs but before stop(), so its ConsumptionStopEvent is
            // caught.
            CompletableFuture<EPEvent> stopped = first(client, ConsumptionStopEvent.class);
            // Null until created, so the finally block skips clients that were never made.
            SportsFeedClient second = null;
            SportsFeedClient third = null;
            try {
                // The first client holds its connection once its snapshot is complete, before the
                // second client tries.
                first.await("onFullSnapshotEnd");
                second = new SportsFeedFactory().createFromConfig(Loopback.clientConfig("sports_user", relayer.port));
                // The listener goes on before second.start(), so the refusal cannot fire unheard.
                CompletableFuture<EPEvent> refused = first(second, ConsumptionErrorEvent.class);
                second.start();
                // get throws TimeoutException if no error arrives within 10 s, which fails the
                // test.
                refused.get(10, TimeUnit.SECONDS);
                // The refused client is stopped too, so only the first client's stop() can be what
                // frees the user's connection.
                second.stop();

                client.stop();
                // The stop event must name just the aggregated stream; each StreamId is mapped to
                // its stream field.
                assertEquals(List.of(Loopback.AGGREGATED),
                        ((ConsumptionStopEvent) stopped.get(10, TimeUnit.SECONDS)).getStreams().stream().map(s -> s.stream).toList());
                Loopback.Recorder next = new Loopback.Recorder();
                third = start(relayer, next);
                // Reaching the third client's snapshot end shows the same user was let in after
                // the stop.
                next.await("onFullSnapshotEnd");
                // Clears what the first recorder saw, so only callbacks after its client's stop
                // are counted.
                first.clear();
                relayer.feed(relayer.group.DATA_INSERT_MATCH, LIVE, SampleFeed.match("s1", LIVE, 1.9f));
                // Waiting for the third client's insert gives the fed match time to reach any
                // handler still attached before checking that the stopped one got nothing.
                next.await("onInsertMatch");
                assertTrue(first.names().isEmpty(), first.names().toString());
            } finally {
                // The client may already have been stopped above. Stopping it here too covers a
                // failure before that point.
                client.stop();
                if (second != null) {
                    second.stop();
                }
                if (third != null) {
                    third.stop();
                }
            }
        }
    }

    /** removeView and FeedView.unregister stop a handler's callbacks; a handler still registered keeps getting them. */
    @Test
    void removedViewsAndUnregisteredHandlersGetNoMoreCallbacks() throws Exception {
        try (Loopback.Relayer relayer = new Loopback.Relayer(
                new Module.Relayer.Aggregated(Loopback.relayerConfig(Loopback.AGGREGATED, null)), null)) {
            SportsFeedClient client = new SportsFeedFactory().createFromConfig(Loopback.clientConfig("sports_multi", relayer.port));
            try {
                // Three recorders on three views of the same class; kept's view needs no variable
                // because it is never changed.
                Loopback.Recorder kept = new Loopback.Recorder();
                Loopback.Recorder removed = new Loopback.Recorder();
                Loopback.Recorder unregistered = new Loopback.Recorder();
                client.view(SoccerMatch.class).register(kept);
                FeedView<SoccerMatch> removedView = client.view(SoccerMatch.class);
                removedView.register(removed);
                FeedView<SoccerMatch> view = client.view(SoccerMatch.class);
                view.register(unregistered);
                client.start();
                // Each recorder waits for its own snapshot end, then is cleared so only later
                // callbacks count.
                for (Loopback.Recorder rec : List.of(kept, removed, unregistered)) {
                    rec.await("onFullSnapshotEnd");
                    rec.clear();
                }

                // removeView drops the whole view, while unregister removes one handler from a
                // view that stays in place.
                client.removeView(removedView);
                view.unregister(unregistered);
                relayer.feed(relayer.group.DATA_INSERT_MATCH, LIVE, SampleFeed.match("s1", LIVE, 1.9f));
                relayer.feed(relayer.group.DATA_UPDATE_MATCH, LIVE, SampleFeed.match("s1", LIVE, 1.9f));
                // The update was fed after the insert, so once kept has it, both messages have
                // been delivered to any handler still receiving callbacks.
                kept.await("onUpdateMatch");
                // Neither the insert nor the update reached the removed or unregistered handler.
                assertEquals(List.of(), removed.names());
                assertEquals(List.of(), unregistered.names());
            } finally {
                client.stop();
            }
        }
    }
}
