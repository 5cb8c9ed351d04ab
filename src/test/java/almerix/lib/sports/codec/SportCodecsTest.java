/*
 * Round-trips sports data through the per-sport codecs and the partition codec. Encoders add their
 * strings to a StringPool and return protobuf messages. Decoders get the pool's list from getAll()
 * and rebuild the objects. Matches and events are compared through field lists that leave out
 * their children, while records are compared with equals. Two further tests check that a record
 * cut down to two rates keeps its pivot, and that Util's recyclable encoding restores int fields
 * on a protobuf type built at run time.
 */
package almerix.lib.sports.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.api.twoside.IB2Record;
import almerix.lib.feed.core.AbstractEvent;
import almerix.lib.feed.core.AbstractMatch;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.sports.examples.SampleFeed;
import almerix.lib.sports.protobuf.Sports;

class SportCodecsTest {

    @Test
    void matchEventStateAndRecordOfEachSportComeBackFromTheWire() {
        SportCodecs codecs = new SportCodecs();
        // Every SportType, each with its own codec and sample match.
        for (SportType sport : SportType.values()) {
            PartitionKey key = new PartitionKey("b1", OddType.LIVE, sport);
            // The id carries the sport's ordinal, e.g. m0 for the first SportType.
            IBetMatch match = SampleFeed.match("m" + sport.ordinal(), key, 1.25f);
            IBetEvent event = match.events().iterator().next();
            IBetRecord record = event.records().iterator().next();
            ICodec codec = codecs.get(sport);

            // One pool is shared by the three encodes, so the match, event and record all decode
            // against the same string list.
            StringPool pool = new StringPool();
            Sports.BaseMatch m = codec.encodeMatch(match, pool, EncodeAction.INSERT, key);
            Sports.BaseEvent e = codec.encodeEvent(event, pool, EncodeAction.INSERT, key);
            Sports.BaseRecord r = codec.encodeRecord(record, pool, EncodeAction.INSERT, false, key);
            List<String> strings = pool.getAll();

            // Each decoder takes a list of messages and returns a collection; only checks that
            // exactly one item comes back.
            IBetMatch decodedMatch = only(codec.decodeMatch(List.of(m), strings, EncodeAction.INSERT, key));
            IBetEvent decodedEvent = only(only(codec.decodeEvent(List.of(e), strings, EncodeAction.INSERT, key)).events());
            // A decoded record comes back inside a match and event, so its parent event is
            // unwrapped first.
            IBetEvent recordParent = only(only(codec.decodeRecord(List.of(r), strings, EncodeAction.INSERT, key)).events());

            // Compared through fields(), so the match's events play no part.
            assertEquals(fields(match), fields(decodedMatch), sport.name());
            assertEquals(fields(event), fields(decodedEvent), sport.name());
            // The record is compared whole, by equals.
            assertEquals(record, only(recordParent.records()), sport.name());
        }
    }

    @Test
    void partitionKeyOfEachOddTypeAndSportComesBack() {
        PartitionCodec codec = new PartitionCodec();
        // Every odd type against every sport, with book b2.
        for (OddType oddType : OddType.values()) {
            for (SportType sport : SportType.values()) {
                PartitionKey key = new PartitionKey("b2", oddType, sport);
                StringPool pool = new StringPool();
                Sports.PartitionKey wire = codec.encode(key, pool);
                assertEquals(key, codec.decode(wire, pool.getAll()));
            }
        }
    }

    @Test
    void aRecordWithTwoRatesKeepsItsPivot() {
        SportCodecs codecs = new SportCodecs();
        // The two sports whose sample record is cast to IB2Record.
        for (SportType sport : List.of(SportType.TENNIS, SportType.BASKETBALL)) {
            PartitionKey key = new PartitionKey("b1", OddType.LIVE, sport);
            IB2Record record = (IB2Record) SampleFeed.match("m1", key, 1.25f).events().iterator().next().records().iterator().next();
            StringPool pool = new StringPool();
            Sports.BaseRecord r = codecs.get(sport).encodeRecord(record, pool, EncodeAction.INSERT, false, key);
            // Rebuilds the encoded record with only its first two rates; getRates(1) throws if the
            // encoded record has fewer than two.
            Sports.BaseRecord twoRates = r.toBuilder().clearRates().addRates(r.getRates(0)).addRates(r.getRates(1)).build();
            IBetEvent event = only(only(codecs.get(sport).decodeRecord(List.of(twoRates), pool.getAll(), EncodeAction.INSERT, key)).events());
            // The pivot value must survive decoding of the trimmed record.
            assertEquals(record.pivotValue(), ((IB2Record) only(event.records())).pivotValue(), sport.name());
        }
    }

    @Test
    void recycledFieldsComeBackAfterARepeatedValue() throws Exception {
        // A message type R with a (number 1) and b (number 2) as int32 and as_default (number 3)
        // as bool, all optional.
        DescriptorProto.Builder type = DescriptorProto.newBuilder().setName("R");
        List<String> fields = List.of("a", "b", "as_default");
        for (int i = 0; i < fields.size(); i++) {
            type.addField(FieldDescriptorProto.newBuilder().setName(fields.get(i)).setNumber(i + 1)
                    .setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL)
                    .setType(i < 2 ? FieldDescriptorProto.Type.TYPE_INT32 : FieldDescriptorProto.Type.TYPE_BOOL));
        }
        // Built with no dependencies, then R is looked up by name.
        Descriptor d = FileDescriptor.buildFrom(FileDescriptorProto.newBuilder().setName("r.proto").addMessageType(type)
                .build(), new FileDescriptor[0]).findMessageTypeByName("R");
        List<DynamicMessage> records = new ArrayList<>();
        // The three records are a=1, b=5; a=2, b=5; a=3, b=0, so b repeats 5 and then drops to 0.
        for (int[] ab : new int[][] {{1, 5}, {2, 5}, {3, 0}}) {
            records.add(DynamicMessage.newBuilder(d).setField(d.findFieldByName("a"), ab[0])
                    .setField(d.findFieldByName("b"), ab[1]).build());
        }
        // Encoded and decoded with the same two field names, a and b.
        List<DynamicMessage> decoded = Util.decodeRecyclables(Util.encodeRecyclables(records, List.of("a", "b")), List.of("a", "b"));
        // b must come back as 5, 5, 0: the repeated value in the second record and the 0 in the
        // third are both restored.
        assertEquals(List.of(5, 5, 0), decoded.stream().map(m -> m.getField(d.findFieldByName("b"))).toList());
    }

    /** What a match carries apart from its events. */
    private static List<Object> fields(IBetMatch m) {
        // The cast assumes every sample match extends AbstractMatch.
        AbstractMatch<?> a = (AbstractMatch<?>) m;
        // leagueType is read only for soccer matches and is null otherwise, so the lists still
        // line up across sports.
        return Arrays.asList(a.id(), a.participantOne(), a.participantTwo(), a.startTime(), a.league(),
                a.getCountry(), a.gender(), a.meta(), m instanceof SoccerMatch ? ((SoccerMatch) m).leagueType() : null);
    }

    /** What an event carries apart from its records: its states among them. */
    private static List<Object> fields(IBetEvent e) {
        // States are put in a Set, so their order does not matter.
        return Arrays.asList(e.id(), e.matchId(), ((AbstractEvent<?>) e).eventType(), e.meta(),
                Set.copyOf(e.eventStates()));
    }

    private static <T> T only(Collection<? extends T> items) {
        // The collection's text is the failure message, so an unexpected count shows what came
        // back.
        assertEquals(1, items.size(), String.valueOf(items));
        return items.iterator().next();
    }
}
