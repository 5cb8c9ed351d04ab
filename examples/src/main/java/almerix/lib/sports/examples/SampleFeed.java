/*
 * Builds sample matches for the sport of a partition key and pushes batches of them into the
 * in-process bot gateway. match picks a soccer, tennis or basketball model from the key's sport
 * type and tags its meta with the key. snapshot wraps the matches together with the key and the
 * current time. feed sends that snapshot as a message of the given class for the key. The record,
 * state and event of a match all carry the same match id and event id.
 */
package almerix.lib.sports.examples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.LBType;
import almerix.lib.feed.api.OddFormat;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.twoside.PivotBias;
import almerix.lib.feed.api.twoside.PivotType;
import almerix.lib.feed.basketball.BasketballEventImpl;
import almerix.lib.feed.basketball.BasketballEventState;
import almerix.lib.feed.basketball.BasketballEventType;
import almerix.lib.feed.basketball.BasketballGender;
import almerix.lib.feed.basketball.BasketballMatchImpl;
import almerix.lib.feed.basketball.BasketballRecordImpl;
import almerix.lib.feed.basketball.BasketballSegment;
import almerix.lib.feed.basketball.BasketballStats;
import almerix.lib.feed.basketball.BasketballTimeType;
import almerix.lib.feed.soccer.LeagueType;
import almerix.lib.feed.soccer.SoccerEventImpl;
import almerix.lib.feed.soccer.SoccerEventState;
import almerix.lib.feed.soccer.SoccerEventType;
import almerix.lib.feed.soccer.SoccerGender;
import almerix.lib.feed.soccer.SoccerMatchImpl;
import almerix.lib.feed.soccer.SoccerRecordImpl;
import almerix.lib.feed.soccer.SoccerSegment;
import almerix.lib.feed.soccer.SoccerTimeType;
import almerix.lib.feed.tennis.TennisEventImpl;
import almerix.lib.feed.tennis.TennisEventState;
import almerix.lib.feed.tennis.TennisEventType;
import almerix.lib.feed.tennis.TennisGender;
import almerix.lib.feed.tennis.TennisMatchImpl;
import almerix.lib.feed.tennis.TennisRecordImpl;
import almerix.lib.feed.tennis.TennisSegment;
import almerix.lib.feed.tennis.TennisStats;
import almerix.lib.feed.tennis.TennisTimeType;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.mutable.Aggregatable;
import almerix.lib.sports.receive.memory.BotInprocessorGateway;

/**
 * Sample feed data as a bot would send it: a match of the partition's sport (its meta naming the partition) with one event ("<matchId>e1"), its state
 * for the partition and one odd record (id 1) of the partition's source and odd type.
 */
public class SampleFeed {

    /**
     * Any sport other than soccer and tennis falls to the basketball branch. Ids derive from
     * matchId: for "s1" the event is "s1e1" and the rate ids are "s1ro" and "s1ru", plus "s1re"
     * for soccer only.
     */
    public static IBetMatch match(String matchId, PartitionKey key, float rate) {
        String eventId = matchId + "e1";
        List<IBetRecord> records = new ArrayList<>();
        List<IBetEventState> states = new ArrayList<>();
        List<IBetEvent> events = new ArrayList<>();
        String rateId = matchId + "r";
        switch (key.sportType()) {
        case SOCCER:
            // The value after rate is derived as 2 - rate/2, so rate 1.9 gives 1.05 and rate 1.5
            // gives 1.25.
            records.add(new SoccerRecordImpl(matchId, eventId, 1, key.oddType(), LBType.BACK, SoccerTimeType.FULL_TIME,
                    key.source(), OddFormat.DECIMAL, new HashMap<>(), rate, 2f - rate / 2, 3.1f, 0.5f,
                    PivotType.HANDICAP, PivotBias.HOST, rateId + "o", rateId + "u", rateId + "e", false));
            states.add(new SoccerEventState(12, key, matchId, eventId, 1, 0, 0, 1, SoccerSegment.FIRST_HALF, 1));
            // The event is built from the record and state lists filled above, which ties them to
            // this event id and match id.
            events.add(new SoccerEventImpl(eventId, records, states, matchId, SoccerEventType.MAIN, new HashMap<>()));
            // Participant names are built from matchId, for example "Host s1" and "Guest s1".
            return new SoccerMatchImpl("Host " + matchId, "Guest " + matchId, 1_700_000_000_000L, events, matchId,
                    "Premier League", meta(key), LeagueType.LEAGUE, SoccerGender.MALE, "England");
        case TENNIS:
            records.add(new TennisRecordImpl(matchId, eventId, 1, key.oddType(), LBType.BACK, new TennisTimeType(1, 2, 3),
                    key.source(), OddFormat.DECIMAL, new HashMap<>(), rate, 2f - rate / 2, 0f, 1.5f,
                    PivotType.OVER_UNDER, PivotBias.GUEST, rateId + "o", rateId + "u", null, false));
            states.add(new TennisEventState(new TennisStats(List.of(1, 4)), new TennisStats(List.of(0, 3)), 40, key,
                    matchId, eventId, 2, 7, TennisSegment.IN_PLAY, 1));
            events.add(new TennisEventImpl(eventId, records, states, matchId, TennisEventType.MAIN, new HashMap<>()));
            return new TennisMatchImpl("Player " + matchId, "Opponent " + matchId, 1_700_000_000_000L, events,
                    matchId, "Open", TennisGender.FEMALE, "France", meta(key));
        default:
            // Unlike the soccer and tennis records, the basketball record is LAY and its final
            // flag is true.
            records.add(new BasketballRecordImpl(matchId, eventId, 1, key.oddType(), LBType.LAY,
                    BasketballTimeType.FULL_TIME, key.source(), OddFormat.DECIMAL, new HashMap<>(), rate,
                    2f - rate / 2, 0f, 160.5f, PivotType.OVER_UNDER, PivotBias.NEUTRAL, rateId + "o", rateId + "u",
                    null, true));
            states.add(new BasketballEventState(new BasketballStats(List.of(50)), new BasketballStats(List.of(48)), 30,
                    key, matchId, eventId, BasketballSegment.THIRD_QUARTER, false, 1));
            events.add(new BasketballEventImpl(eventId, records, states, matchId, BasketballEventType.MAIN,
                    new HashMap<>()));
            return new BasketballMatchImpl("Home " + matchId, "Away " + matchId, 1_700_000_000_000L, events, matchId,
                    "League", BasketballGender.MALE, "Spain", meta(key));
        }
    }

    /** A match's meta names the partitions it is fed in (AGGREGATE_KEY). */
    private static Map<String, String> meta(PartitionKey key) {
        // A fresh map is built for each match. It holds one entry, the key's toString, so each
        // match names exactly one partition.
        Map<String, String> meta = new HashMap<>();
        meta.put(Aggregatable.AGGREGATE_KEY, key.toString());
        return meta;
    }

    public static IndexedSnapshotImpl snapshot(PartitionKey key, IBetMatch... matches) {
        Map<PartitionKey, Long> keys = new HashMap<>();
        // The key is stamped with the time the snapshot is built, so each feed call carries a new
        // time for its partition.
        keys.put(key, System.currentTimeMillis());
        return new IndexedSnapshotImpl(List.of(matches), keys);
    }

    /** Sends the matches of one partition into the relayer, as the given message class (insert, update, delete, ...). */
    public static void feed(BotInprocessorGateway gateway, IMessageClass<?> msgClass, PartitionKey key,
            IBetMatch... matches) throws Exception {
        // The same key goes both into the snapshot and to processWrapper, so each call feeds
        // exactly one partition.
        gateway.processWrapper(new MessageWrapper(snapshot(key, matches), msgClass), key);
    }
}
