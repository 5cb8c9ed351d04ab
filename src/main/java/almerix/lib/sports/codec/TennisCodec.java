/*
 * Converts tennis matches, events, event states, odds records and time types between the feed
 * model and the protobuf Sports and Tennis messages, with CodecHelper building the shared base
 * fields and this class adding the tennis-specific parts. The encode entry points that take an
 * action and partition key first check the tennis type and CodecHelper.verifyKey and return null
 * so callers can skip the item, while the shorter overloads cast directly. Decoding resolves
 * string fields as indexes into the pool list. It rebuilds full matches from BaseMatch, and
 * skeleton matches holding only an id around events or records grouped by match id.
 */
package almerix.lib.sports.codec;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.IParticipantStats;
import almerix.lib.feed.api.LBType;
import almerix.lib.feed.api.OddFormat;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.TimeType;
import almerix.lib.feed.api.twoside.PivotBias;
import almerix.lib.feed.api.twoside.PivotType;
import almerix.lib.feed.tennis.TennisEvent;
import almerix.lib.feed.tennis.TennisEventImpl;
import almerix.lib.feed.tennis.TennisEventState;
import almerix.lib.feed.tennis.TennisEventType;
import almerix.lib.feed.tennis.TennisGender;
import almerix.lib.feed.tennis.TennisMatch;
import almerix.lib.feed.tennis.TennisMatchImpl;
import almerix.lib.feed.tennis.TennisRecord;
import almerix.lib.feed.tennis.TennisRecordImpl;
import almerix.lib.feed.tennis.TennisSegment;
import almerix.lib.feed.tennis.TennisStats;
import almerix.lib.feed.tennis.TennisTimeType;
import almerix.lib.sports.protobuf.Sports;
import almerix.lib.sports.protobuf.Sports.BaseEvent;
import almerix.lib.sports.protobuf.Sports.BaseEventState;
import almerix.lib.sports.protobuf.Sports.BaseMatch;
import almerix.lib.sports.protobuf.Sports.BaseRecord;
import almerix.lib.sports.protobuf.Sports.EventType;
import almerix.lib.sports.protobuf.Tennis;

class TennisCodec implements ICodec {
    /**
     * Supplies the base protobuf builders and the partition key check; set once through
     * constructor injection.
     */
    private CodecHelper codecHelper;

    @Inject
    public TennisCodec(CodecHelper codecHelper) {
        this.codecHelper = codecHelper;
    }

    @Override
    public BaseMatch encodeMatch(IBetMatch in, StringPool pool, EncodeAction action, PartitionKey key) {
        // Only tennis matches that pass the key check are encoded; null tells the caller to leave
        // this match out, where the unchecked overload would throw on the cast.
        if (in instanceof TennisMatch && codecHelper.verifyKey(in, key)){
            return encodeMatch(in, pool);
        }
        return null;
    }

    @Override
    public BaseMatch encodeMatch(IBetMatch in, StringPool pool) {
        // Throws ClassCastException for non-tennis input, so callers of this overload must already
        // know the type.
        TennisMatch input = (TennisMatch) in;
        BaseMatch.Builder baseMatchBuilder = codecHelper.getTennisMatchBuilder(in, pool);

        Tennis.TennisMatch.Builder tennisMatchBuilder = Tennis.TennisMatch.newBuilder();
        // Gender is optional on the feed side: when null the protobuf field stays unset, otherwise
        // it is mapped by constant name, so both enums must share names or valueOf throws
        // IllegalArgumentException.
        if (input.gender() != null) {
            tennisMatchBuilder.setGender(Tennis.TennisMatch.Gender.valueOf(input.gender().name()));
        }

        baseMatchBuilder.setTennisMatch(tennisMatchBuilder);
        return baseMatchBuilder.build();
    }

    @Override
    public BaseEvent encodeEvent(IBetEvent in, StringPool pool, EncodeAction action, PartitionKey key) {
        if (in instanceof TennisEvent && codecHelper.verifyKey(in, key)) {
            TennisEvent input = (TennisEvent) in;
            BaseEvent.Builder baseEventBuilder = codecHelper.getTennisEventBuilder(in, pool);

            EventType.Builder eventTypeBuilder = EventType.newBuilder();
            // Event type is mapped by enum constant name, so the feed and protobuf enums must keep
            // matching names.
            eventTypeBuilder.setTennisEventType(Tennis.TennisEvent.Type.valueOf(input.eventType().name()));
            baseEventBuilder.setEventType(eventTypeBuilder);

            // setState replaces any earlier value, so when several states pass the key check only
            // the last one survives in the message.
            for (IBetEventState state : in.eventStates()) {
                // States of another sport or partition come back null and are skipped.
                BaseEventState pbufState = encodeState(state, pool, key);
                if (pbufState != null) {
                    baseEventBuilder.setState(pbufState);
                }
            }
            return baseEventBuilder.build();
        }
        return null;
    }

    @Override
    public BaseEvent encodeEvent(IBetEvent in, StringPool pool) {
        TennisEvent input = (TennisEvent) in;
        BaseEvent.Builder baseEventBuilder = codecHelper.getTennisEventBuilder(in, pool);
        EventType.Builder eventTypeBuilder = EventType.newBuilder();
        eventTypeBuilder.setTennisEventType(Tennis.TennisEvent.Type.valueOf(input.eventType().name()));
        baseEventBuilder.setEventType(eventTypeBuilder);
        // Unlike the keyed overload, every state is encoded with no type or key check, and again
        // the last one wins.
        for (IBetEventState state : in.eventStates()) {
            BaseEventState pbufState = encodeState(state, pool);
            if (pbufState != null) {
                baseEventBuilder.setState(pbufState);
            }
        }
        return baseEventBuilder.build();
    }

    @Override
    public BaseRecord encodeRecord(IBetRecord in, StringPool pool, EncodeAction action, boolean excludeRateId, PartitionKey key) {
        if (in instanceof TennisRecord && codecHelper.verifyKey(in, key)){
            return encodeRecord(in, pool, excludeRateId);
        }
        return null;
    }

    @Override
    public BaseRecord encodeRecord(IBetRecord in, StringPool pool, boolean excludeRateId) {
        BaseRecord.Builder baseRecordBuilder = codecHelper.getBaseRecordBuilder(in, pool, excludeRateId);

        // encodeTimeType casts, so the record's time type must be a TennisTimeType.
        baseRecordBuilder.setTimeType(encodeTimeType(in.timeType()));

        TennisRecord tennisRecord = (TennisRecord) in;
        Tennis.TennisRecord.Builder tennisBuilder = Tennis.TennisRecord.newBuilder();
        // The swapped flag is the only tennis-specific field on a record.
        tennisBuilder.setSwapped(tennisRecord.isSwapped());
        baseRecordBuilder.setTennisRecord(tennisBuilder.build());
        return baseRecordBuilder.build();
    }

    BaseEventState encodeState(IBetEventState in, StringPool pool, PartitionKey key) {
        if (in instanceof TennisEventState && codecHelper.verifyKey(in, key)){
            return encodeState(in, pool);
        }
        return null;
    }

    /**
     * Copies game, set, book priority and segment into the tennis sub-message; the segment must be
     * non-null because its name is read for the enum mapping.
     */
    BaseEventState encodeState(IBetEventState in, StringPool pool) {
        TennisEventState tennisEventState = (TennisEventState) in;
        BaseEventState.Builder baseEventStateBuilder = codecHelper.getBaseEventStateBuilder(in, pool);

        Tennis.TennisEventState.Builder tennisEventStateBuilder = Tennis.TennisEventState.newBuilder();
        tennisEventStateBuilder.setGame(tennisEventState.game());
        tennisEventStateBuilder.setSet(tennisEventState.set());
        tennisEventStateBuilder.setBookPriority(tennisEventState.bookPriority());
        tennisEventStateBuilder.setSegment(Tennis.TennisEventState.Segment.valueOf(tennisEventState.segment().name()));
        baseEventStateBuilder.setTennisEventState(tennisEventStateBuilder);
        return baseEventStateBuilder.build();
    }

    @Override
    public Collection<IBetMatch> decodeMatch(Collection<BaseMatch> in, List<String> pool, EncodeAction action, PartitionKey partition) {
        // Each BaseMatch becomes one TennisMatchImpl with an empty event list, keeping input
        // order; id, participants, league and country are indexes into pool.
        List<IBetMatch> result = new ArrayList<>(in.size());
        for (BaseMatch baseMatch : in) {
            String id = pool.get(baseMatch.getId());
            String p1 = null;
            String p2 = null;
            Collection<TennisEvent> events = Arrays.asList();
            long startTime = 0;
            String league = null;
            TennisGender gender = null;
            Map<String, String> meta = null;
            String country = null;

            // Participants are read at positions 0 and 1, so every encoded match must carry at
            // least two or the protobuf getter throws IndexOutOfBoundsException.
            p1 = pool.get(baseMatch.getParticipants(0));
            p2 = pool.get(baseMatch.getParticipants(1));
            startTime = baseMatch.getStartTime();
            league = pool.get(baseMatch.getLeague());

            // Generated protobuf enum getters do not return null, so gender is taken from the enum
            // name whenever this runs, including the default constant when the field was never
            // set.
            if (baseMatch.getTennisMatch().getGender() != null){
                gender = TennisGender.valueOf(baseMatch.getTennisMatch().getGender().name());
            }
            // Copied into a HashMap because the protobuf map view is read-only and partition
            // fields may be added next.
            meta = new HashMap<>(baseMatch.getMetaInfoMap());
            country = pool.get(baseMatch.getCountry());
            // With a partition, CodecHelper merges its fields into the meta map and the returned
            // map is what the match keeps; without one the copied meta is used as is.
            if (partition != null){
                meta = CodecHelper.populatePKIntoMetaInfo(meta, partition);
            }

            IBetMatch curr = getMatch(id, events, p1, p2, startTime, league, gender, country, meta);
            result.add(curr);
        }

        return result;
    }

    private IBetMatch getMatch(String id, Collection<TennisEvent> events, String p1, String p2, long startTime,
            String league, TennisGender gender, String country, Map<String, String> meta) {

        return new TennisMatchImpl(p1, p2, startTime, events, id, league, gender, country, meta);
    }

    @Override
    public Collection<IBetMatch> decodeEvent(Collection<BaseEvent> in, List<String> pool, EncodeAction action,
            PartitionKey partition) {

        // One result entry per distinct match id, not per event: two events of match m1 and one of
        // m2 give two matches.
        List<IBetMatch> result = new ArrayList<>(in.size());

        // HashMap grouping means the matches come out in no particular order relative to the
        // input.
        Map<String, List<TennisEvent>> matchIdToEvents = new HashMap<>();
        for (BaseEvent baseEvent : in) {
            String id = pool.get(baseEvent.getId());
            Collection<TennisRecord> records = Arrays.asList();
            String matchId = pool.get(baseEvent.getMatchId());
            TennisEventType type = null;
            Map<String, String> meta = null;
            // Event type is mapped back by constant name and throws IllegalArgumentException for a
            // name the feed enum lacks.
            type = TennisEventType.valueOf(baseEvent.getEventType().getTennisEventType().name());

            meta = new HashMap<>(baseEvent.getMetaInfoMap());

            // Each BaseEvent carries a single state, decoded into a one-element list; the
            // partition is stored inside that state.
            List<TennisEventState> states = Arrays.asList(decodeState(matchId, id, baseEvent.getState(), pool, action, partition));

            // Events decoded here have an empty record list; odds travel in their own messages.
            TennisEvent event = getEvent(id, records, states, matchId, type, meta);
            List<TennisEvent> events = matchIdToEvents.computeIfAbsent(matchId, currMatchId -> new ArrayList<>());
            events.add(event);
        }
        for (Map.Entry<String, List<TennisEvent>> entry : matchIdToEvents.entrySet()) {
            String matchId = entry.getKey();
            // The rebuilt match holds only its id and events: participants, league, gender and
            // country are null, start time is 0 and meta is empty.
            IBetMatch currMatch = getMatch(matchId, entry.getValue(), 
                    null, null, 0, 
                    null, null, null, new HashMap<>());
            result.add(currMatch);
        }
        return result;
    }

    private TennisEvent getEvent(String id, Collection<TennisRecord> records, Collection<TennisEventState> states,
            String matchId, TennisEventType type, Map<String, String> meta) {
        return new TennisEventImpl(id, records, states, matchId, type, meta);
    }

    /**
     * Decodes the records and groups them into events and matches by their ids.
     */
    @Override
    public Collection<IBetMatch> decodeRecord(Collection<BaseRecord> in, List<String> pool, EncodeAction action,
            PartitionKey partition) {
        // Example: records for (m1,e1), (m1,e1), (m1,e2) and (m2,e3) give two matches, m1 with
        // events e1 and e2 and m2 with e3, e1's list holding two records.
        List<IBetMatch> result = new ArrayList<>(in.size());
        // Match id to event id to the event built for that pair; this map drives the result.
        Map<String, Map<String, TennisEvent>> groupEventsByMatchIdAndEventId = new HashMap<>();
        // Match id to event id to the list of decoded records for that pair.
        Map<String, Map<String, ArrayList<TennisRecord>>> matchEventIdToRecords = new HashMap<>();
        for (BaseRecord baseRecord : in) {
            // Record ids are numeric and stored directly, not pooled.
            long id = baseRecord.getId();
            OddType oddType = null;
            LBType lbType = null;
            TimeType timeType = null;
            String sportbook = pool.get(baseRecord.getSource());
            OddFormat oddFormat = null;
            Map<String, String> meta = null;
            float rateOver = 0.0f;
            float rateUnder = 0.0f;
            float rateEqual = 0.0f;
            String rateOverId = null;
            String rateUnderId = null;
            String rateEqualId = null;
            float pivotValue = 0.0f;
            PivotType pivotType = null;
            PivotBias pivotBias = null;
            oddType = OddType.valueOf(baseRecord.getOddType().name());
            lbType = LBType.valueOf(baseRecord.getLbType().name());
            timeType = decodeTimeType(baseRecord.getTimeType());
            oddFormat = OddFormat.valueOf(baseRecord.getFormat().name());
            // The protobuf map is passed on as is, not copied as in decodeMatch, so it stays
            // read-only.
            meta = baseRecord.getMetaInfoMap();
            pivotValue = baseRecord.getPivotValue();
            // Rates are positional: 0 over, 1 under, 2 equal. When fewer are present the getter
            // throws, rates already read stay set and the rest keep 0.0f; two rates leave
            // rateEqual at 0.
            try {
                rateOver = baseRecord.getRates(0);
                rateUnder = baseRecord.getRates(1);
                rateEqual = baseRecord.getRates(2);
            } catch (Exception e) {
                // fail to set up rate value doesn't matter
            }
            pivotType = PivotType.valueOf(baseRecord.getPivotType().name());
            pivotBias = PivotBias.valueOf(baseRecord.getPivotBias().name());
            // Rate ids follow the same positional rule; a missing position, or an index outside
            // pool, leaves that id and the later ones null.
            try {
                rateOverId = pool.get(baseRecord.getRateIds(0));
                rateUnderId = pool.get(baseRecord.getRateIds(1));
                rateEqualId = pool.get(baseRecord.getRateIds(2));
            } catch (Exception e) {
                // fail to set up rate id doesn't matter
            }
            String matchId = pool.get(baseRecord.getMatchId());
            String eventId = pool.get(baseRecord.getEventId());

            boolean isSwapped = baseRecord.getTennisRecord().getSwapped();

            TennisRecord tennisRecord = new TennisRecordImpl(matchId, eventId, id, oddType, lbType, timeType,
                    sportbook, oddFormat, meta, rateOver, rateUnder, rateEqual, pivotValue,
                    pivotType, pivotBias, rateOverId, rateUnderId, rateEqualId, isSwapped);

            // Fill in matchId and eventId mapping to quickly access the match as well as the event
            Map<String, ArrayList<TennisRecord>> eventMapping = matchEventIdToRecords.computeIfAbsent(matchId, key -> new HashMap<>());
            // The event below is created only for the first record of each match and event pair,
            // with this same list object; later records are only appended to the list.
            ArrayList<TennisRecord> recordsList = eventMapping.computeIfAbsent(eventId, key -> new ArrayList<>());
            recordsList.add(tennisRecord);

            Map<String, TennisEvent> tennisEventMap = groupEventsByMatchIdAndEventId.computeIfAbsent(matchId, key -> new HashMap<>());
            // States and event type are passed as null, so events decoded from odds carry records
            // only.
            tennisEventMap.computeIfAbsent(eventId, key -> getEvent(eventId, recordsList, null, matchId, null, new HashMap<>()));
        }

        for (Map.Entry<String, Map<String, TennisEvent>> eventsMapping : groupEventsByMatchIdAndEventId.entrySet()) {
            String matchId = eventsMapping.getKey();
            // Same skeleton match as in decodeEvent: only the id and its events are filled in.
            result.add(getMatch(matchId, eventsMapping.getValue().values(), null, null, 0, null, null, null, new HashMap<>()));
        }

        return result;
    }

    /**
     * Rebuilds one TennisEventState from the protobuf, tagging it with the given match id, event
     * id and partition.
     */
    TennisEventState decodeState(String matchId, String eventId, BaseEventState baseEventState, List<String> pool, EncodeAction action,
            PartitionKey partition) {
        IParticipantStats statsOne = null;
        IParticipantStats statsTwo = null;

        TennisSegment segment = null;
        int duration = 0;
        int bookPriority = 0;
        int set = -1;
        int game = -1;

        // Participant stats are read at positions 0 and 1, so a state without both throws
        // IndexOutOfBoundsException.
        List<Integer> hostStat = baseEventState.getParticipantStats(0).getScoresList();
        List<Integer> guestStat = baseEventState.getParticipantStats(1).getScoresList();
        statsOne = new TennisStats(hostStat);
        statsTwo = new TennisStats(guestStat);
        duration = baseEventState.getDuration();
        Tennis.TennisEventState eventStateProto = baseEventState.getTennisEventState();
        set = eventStateProto.getSet();
        game = eventStateProto.getGame();
        // Segment is mapped back by constant name, like the other tennis enums.
        segment = TennisSegment.valueOf(eventStateProto.getSegment().name());
        bookPriority = baseEventState.getTennisEventState().getBookPriority();

        return new TennisEventState(statsOne, statsTwo, duration, partition,
                matchId, eventId, set, game, segment, bookPriority);
    }

    @Override
    public Sports.TimeType encodeTimeType(TimeType timeType) {
        Sports.TimeType.Builder timeTypeBuilder = Sports.TimeType.newBuilder();
        Tennis.TennisTimeType.Builder tennisTimeTypeBuilder = Tennis.TennisTimeType.newBuilder();
        TennisTimeType tennisTimeType = (TennisTimeType) timeType;
        tennisTimeTypeBuilder.setGame(tennisTimeType.game());
        tennisTimeTypeBuilder.setMatch(tennisTimeType.match());
        tennisTimeTypeBuilder.setSet(tennisTimeType.set());
        timeTypeBuilder.setTennisTimeType(tennisTimeTypeBuilder);
        return timeTypeBuilder.build();
    }

    @Override
    public TimeType decodeTimeType(Sports.TimeType timeType) {
        Tennis.TennisTimeType protoTimeType = timeType.getTennisTimeType();
        // The constructor takes match, set and game in that order, so keep that order whenever the
        // arguments change.
        return new TennisTimeType(protoTimeType.getMatch(), protoTimeType.getSet(), protoTimeType.getGame());
    }
}
