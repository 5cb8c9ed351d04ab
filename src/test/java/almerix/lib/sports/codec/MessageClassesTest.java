/*
 * Runs every message class of SportsFeedMessageGroup the way the transport does. The sender's
 * outbound handlers on one EmbeddedChannel turn a message into bytes. The bytes are copied and
 * read back by the receiver's inbound handlers on another channel. Data classes go from relayer to
 * client with a snapshot shaped for their level, and the test checks the cases cover all
 * AbstractMessageClass members of the group. Filter, refresh and start-subscribe messages are sent
 * the same way. Those tests show that a StartSubscribeFeed the relayer channel has received
 * decides whether later odds it encodes carry rate ids. String and empty indicator classes
 * complete the set.
 */
package almerix.lib.sports.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.core.transport.Connection;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.soccer.SoccerEvent;
import almerix.lib.feed.soccer.SoccerEventImpl;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.feed.soccer.SoccerMatchImpl;
import almerix.lib.feed.soccer.SoccerRecord;
import almerix.lib.feed.soccer.SoccerRecordImpl;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.DeltaOutgoingImpl;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.dispatch.transform.RelayerMessageEncoderImpl;
import almerix.lib.sports.examples.SampleFeed;
import almerix.model.filterrules.MatchIdFilterRule;

/** Each message class's handler lists, run as the transport runs them: sender's outbound list, bytes, receiver's inbound list. */
class MessageClassesTest {

    /**
     * The only partition used; the data assertions expect it back as the sole partition.
     */
    private static final PartitionKey KEY = new PartitionKey("b1", OddType.LIVE, SportType.SOCCER);

    /**
     * Every message class the tests send comes from this one group, built with the partition and
     * sport codecs.
     */
    private final SportsFeedMessageGroup grp = new SportsFeedMessageGroup(new PartitionCodec(), new SportCodecs());
    /**
     * Instance fields, and JUnit Jupiter's default per-method lifecycle gives each test new
     * channels, so rate-id state set on the relayer channel in one test cannot reach another.
     */
    private final EmbeddedChannel relayer = new EmbeddedChannel();
    private final EmbeddedChannel client = new EmbeddedChannel();

    @Test
    void dataClassesCarryTheRelayersSnapshotToTheClient() throws Exception {
        // The casts assume SampleFeed builds soccer implementations for a soccer key.
        SoccerMatch match = (SoccerMatch) SampleFeed.match("m1", KEY, 1.5f);
        SoccerEvent event = (SoccerEvent) match.events().iterator().next();
        SoccerRecord r = (SoccerRecord) event.records().iterator().next();
        // A copy of the sample record with its three rate-id slots null; the odd cases build their
        // expected snapshot from it rather than from r.
        SoccerRecord noRateIds = new SoccerRecordImpl(r.matchId(), r.eventId(), r.id(), r.oddType(), r.lbType(),
                r.timeType(), r.source(), r.oddFormat(), r.meta(), r.rateOver(), r.rateUnder(), r.rateEqual(),
                r.pivotValue(), r.pivotType(), r.pivotBias(), null, null, null, r.isSwapped());
        // what each class carries: a match without events, an event (with its state) without records, a record
        IndexedSnapshot matchOnly = SampleFeed.snapshot(KEY, new SoccerMatchImpl(match.participantOne(),
                match.participantTwo(), match.startTime(), List.of(), match.id(), match.league(), match.meta(),
                match.leagueType(), match.gender(), match.getCountry()));
        // The event keeps its states but carries no records, matching what the event classes send.
        IndexedSnapshot eventOnly = SampleFeed.snapshot(KEY, shell(new SoccerEventImpl(event.id(), List.of(),
                event.eventStates(), event.matchId(), event.eventType(), event.meta())));
        // An event shell holding only the record, with no states, a null event type and empty
        // meta.
        IndexedSnapshot oddOnly = SampleFeed.snapshot(KEY, shell(new SoccerEventImpl(event.id(), List.of(noRateIds),
                List.of(), event.matchId(), null, Map.of())));
        // A snapshot with no matches, for classes that only signal on the partition.
        IndexedSnapshot signal = SampleFeed.snapshot(KEY);

        // A LinkedHashMap, so the cases run and fail in the order listed: 4 signal classes, then 3
        // each for match, event and odd, 13 in all.
        Map<IMessageClass<?>, IndexedSnapshot> cases = new LinkedHashMap<>();
        for (IMessageClass<?> c : List.of(grp.DATA_RESET, grp.TTL_REMOVE, grp.TTL_RESTORE, grp.TTL_RESTORE_START)) {
            cases.put(c, signal);
        }
        for (IMessageClass<?> c : List.of(grp.DATA_INSERT_MATCH, grp.DATA_UPDATE_MATCH, grp.DATA_DELETE_MATCH)) {
            cases.put(c, matchOnly);
        }
        for (IMessageClass<?> c : List.of(grp.DATA_INSERT_EVENT, grp.DATA_UPDATE_EVENT, grp.DATA_DELETE_EVENT)) {
            cases.put(c, eventOnly);
        }
        for (IMessageClass<?> c : List.of(grp.DATA_INSERT_ODD, grp.DATA_UPDATE_ODD, grp.DATA_DELETE_ODD)) {
            cases.put(c, oddOnly);
        }
        // Equals the group's AbstractMessageClass members exactly, so a data class added to the
        // group without a case here fails the test.
        assertEquals(grp.allClasses().stream().filter(c -> c instanceof AbstractMessageClass).collect(Collectors.toSet()),
                cases.keySet());

        for (Map.Entry<IMessageClass<?>, IndexedSnapshot> c : cases.entrySet()) {
            // Each case goes through the relayer's encoder first, then over the wire from relayer
            // to client.
            IndexedSnapshot got = (IndexedSnapshot) send(c.getKey(), relayerSends(c.getKey(), c.getValue()), relayer, client);
            // Compared as sets, so match order plays no part; the class name labels a failure.
            assertEquals(Set.copyOf(c.getValue().matches()), Set.copyOf(got.matches()), c.getKey().toString());
            assertEquals(Set.of(KEY), got.getPartitions(), c.getKey().toString());
        }
    }

    @Test
    void filterRefreshAndStartSubscribeMessages() throws Exception {
        // Request id 7, namespace ns and one match-id rule, so each part can be checked after
        // decoding.
        FilterRequest request = new FilterRequest(7, new FilterData("ns", List.of(new MatchIdFilterRule(List.of("m1", "m2")))));
        // Filter requests travel the other way, from client to relayer.
        FilterRequest gotRequest = (FilterRequest) send(grp.FILTER_SET, request, client, relayer);
        assertEquals(7, gotRequest.getRequestId());
        assertEquals("ns", gotRequest.getNamespace());
        assertEquals(request.getFilterData().getFilter(), gotRequest.getFilterData().getFilter());

        PartitionKey early = new PartitionKey("b2", OddType.EARLY, SportType.TENNIS);
        // A refresh with no matches and two partitions; only the partitions should come back.
        IndexedSnapshot refresh = new IndexedSnapshotImpl(new HashMap<>(), List.of(KEY, early));
        IndexedSnapshot refreshed = (IndexedSnapshot) send(grp.ADMIN_REFRESH, relayerSends(grp.ADMIN_REFRESH, refresh), relayer, client);
        assertEquals(Set.of(KEY, early), refreshed.getPartitions());
        assertTrue(refreshed.matches().isEmpty());

        // one wrapper of the relayer's goes to every client: each gets the odds in the form its channel asked for
        IndexedSnapshot odds = SampleFeed.snapshot(KEY, SampleFeed.match("m1", KEY, 1.5f));
        // One wrapper is sent several times, so any difference in the decoded odds comes from the
        // channel, not the message.
        DataMessageWrapper insert = relayerSends(grp.DATA_INSERT_ODD, odds);
        List<String> ids = List.of("m1ro", "m1ru", "m1re");
        // Before any StartSubscribeFeed, the client gets the rate ids the test expects for m1.
        assertEquals(ids, rateIds(send(grp.DATA_INSERT_ODD, insert, relayer, client)));
        StartSubscribeFeed start = new StartSubscribeFeed();
        // The client asks for exclusion, and the relayer channel decodes the flag.
        start.excludeRateId();
        assertTrue(((StartSubscribeFeed) send(grp.ADMIN_START_SUBSCRIBE_FEED, start, client, relayer)).isRateIdExcluded());
        List<String> none = Arrays.asList(null, null, null);
        // The same wrapper now decodes with null ids, because the relayer channel applies the
        // exclusion when it encodes, not when the wrapper is built.
        assertEquals(none, rateIds(send(grp.DATA_INSERT_ODD, insert, relayer, client)));
        assertEquals(none, rateIds(send(grp.DATA_UPDATE_ODD, relayerSends(grp.DATA_UPDATE_ODD, odds), relayer, client)));
        // A start without exclusion turns the rate ids back on for the following update.
        send(grp.ADMIN_START_SUBSCRIBE_FEED, new StartSubscribeFeed(), client, relayer);
        assertEquals(ids, rateIds(send(grp.DATA_UPDATE_ODD, relayerSends(grp.DATA_UPDATE_ODD, odds), relayer, client)));
    }

    @Test
    void stringAndEmptyIndicatorMessages() {
        // FILTER_REMOVE carries the request id as the text -1, sent from client to relayer.
        assertEquals("-1", send(grp.FILTER_REMOVE, String.valueOf(-1), client, relayer).toString());
        // the relayer sends a switch's request id as the int its OutgoingImpl holds; the client parses its text
        assertEquals("3", send(grp.SWITCH_FILTER_START, 3, relayer, client).toString());
        // The fail notice comes back as the text of its int id, like the start above.
        assertEquals("4", send(grp.SWITCH_FILTER_FAIL, 4, relayer, client).toString());
        // These four carry no payload: any Object is sent, and only a non-null decoded result is
        // checked.
        for (IMessageClass<?> c : List.of(grp.SWITCH_FILTER_END, grp.FULLSNAPSHOT_START, grp.FULLSNAPSHOT_END,
                grp.TTL_RESTORE_END)) {
            assertNotNull(send(c, new Object(), relayer, client), c.toString());
        }
    }

    /** The wrapper a relayer's NetworkDispatcher sends for a delta of one partition. */
    private DataMessageWrapper relayerSends(IMessageClass<?> cls, IndexedSnapshot delta) throws Exception {
        // The encoder returns a collection of wrappers; a delta of one partition must give exactly
        // one.
        Collection<DataMessageWrapper> wrappers = new RelayerMessageEncoderImpl().encode(new DeltaOutgoingImpl(cls, delta), grp);
        assertEquals(1, wrappers.size());
        return wrappers.iterator().next();
    }

    private static SoccerMatch shell(IBetEvent event) {
        // A match around the one event, with null names, start time 0 and empty meta; its id is
        // taken from the event's matchId.
        return new SoccerMatchImpl(null, null, 0, List.of(event), event.matchId(), null, Map.of(), null, null, null);
    }

    private static List<String> rateIds(Object snapshot) {
        IBetMatch match = ((IndexedSnapshot) snapshot).matches().iterator().next();
        // Rate ids of the first record of the first event of the first match only.
        return match.events().iterator().next().records().iterator().next().rateIds();
    }

    /** The sender's outbound list makes bytes, the receiver's inbound list reads them. */
    private static Object send(IMessageClass<?> cls, Object msg, EmbeddedChannel from, EmbeddedChannel to) {
        // The outbound run yields a ByteBuf. Its bytes are copied and the buffer released, so the
        // receiver reads a new wrapped buffer that does not depend on the sender's.
        ByteBuf out = (ByteBuf) Connection.run(from, cls.constructor().outboundHandlers(from), msg, false);
        byte[] bytes = ByteBufUtil.getBytes(out);
        out.release();
        return Connection.run(to, cls.constructor().inboundHandlers(to), Unpooled.wrappedBuffer(bytes), true);
    }
}
