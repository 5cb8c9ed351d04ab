/*
 * Builds a feed client from the factory, takes its soccer view and registers a handler that prints
 * the snapshot boundaries, the inserted matches and the odd updates. The handler is registered
 * before start is called. After a wait, the view's current snapshot is printed and the client is
 * stopped.
 */
package almerix.lib.sports.examples;

import almerix.lib.feed.soccer.SoccerEvent;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.feed.soccer.SoccerRecord;
import almerix.lib.sports.client.DeltaEventHandler;
import almerix.lib.sports.client.FeedView;
import almerix.lib.sports.client.InsertMatch;
import almerix.lib.sports.client.SportsFeedClient;
import almerix.lib.sports.client.SportsFeedFactory;
import almerix.lib.sports.client.UpdateOdd;

/**
 * Client example: reads libSportConfig.json from the classpath, prints the soccer deltas that arrive for a while
 * (system property client.runMs, default 10000), then the soccer snapshot, and stops.
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        SportsFeedClient client = new SportsFeedFactory().create();
        FeedView<SoccerMatch> view = client.view(SoccerMatch.class);
        view.register(new DeltaEventHandler<SoccerMatch, SoccerEvent, SoccerRecord>() {
            @Override
            public void onFullSnapshotStart() {
                System.out.println("Full snapshot starts");
            }

            @Override
            public void onInsertMatch(InsertMatch<SoccerMatch> delta) {
                delta.get().forEach(m -> System.out.println("Match " + m.id() + ": " + m.participantOne() + " - "
                        + m.participantTwo() + ", " + m.league()));
            }

            @Override
            public void onFullSnapshotEnd() {
                System.out.println("Full snapshot ends");
            }

            @Override
            public void onUpdateOdd(UpdateOdd<SoccerRecord> delta) {
                delta.get().forEach(r -> System.out.println("Odd " + r.matchId() + "/" + r.eventId() + "/" + r.id()
                        + " of " + r.source() + ": " + r.rateOver()));
            }
        });
        client.start();
        // Long.getLong reads the system property client.runMs. It falls back to 10000 ms when the
        // property is absent or is not a number.
        Thread.sleep(Long.getLong("client.runMs", 10000));
        // The snapshot is read before stop, while the client is still running.
        System.out.println("Snapshot: " + view.snapshot().matches());
        client.stop();
    }
}
