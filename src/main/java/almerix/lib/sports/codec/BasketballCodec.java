/*
 * Maps basketball matches, events, event states, records and settlement time types to and from
 * their protobuf form, carrying string fields as indices into a shared string pool. Each keyed
 * encode overload returns null unless the input has the basketball type and CodecHelper.verifyKey
 * accepts it for the partition key; otherwise it delegates to the unkeyed overload, and
 * CodecHelper builds the common base fields. Decoding rebuilds domain objects from one list of
 * messages at a time: decoded matches carry no events, events are grouped into placeholder matches
 * by match id, and records are grouped by match and event into placeholder events and matches.
 * Enum values cross the boundary by constant name, so the domain enums and protobuf enums must
 * share names.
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
import almerix.lib.feed.api.LBType;
import almerix.lib.feed.api.OddFormat;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.TimeType;
import almerix.lib.feed.api.twoside.PivotBias;
import almerix.lib.feed.api.twoside.PivotType;
import almerix.lib.feed.basketball.BasketballEvent;
import almerix.lib.feed.basketball.BasketballEventImpl;
import almerix.lib.feed.basketball.BasketballEventState;
import almerix.lib.feed.basketball.BasketballEventType;
import almerix.lib.feed.basketball.BasketballGender;
import almerix.lib.feed.basketball.BasketballMatch;
import almerix.lib.feed.basketball.BasketballMatchImpl;
import almerix.lib.feed.basketball.BasketballRecord;
import almerix.lib.feed.basketball.BasketballRecordImpl;
import almerix.lib.feed.basketball.BasketballSegment;
import almerix.lib.feed.basketball.BasketballStats;
import almerix.lib.feed.basketball.BasketballTimeType;
import almerix.lib.sports.protobuf.Basketball;
import almerix.lib.sports.protobuf.Sports;

class BasketballCodec implements ICodec {
	private CodecHelper codecHelper;

	@Inject
	public BasketballCodec(CodecHelper codecHelper) {
		this.codecHelper = codecHelper;
	}

	@Override
	public Sports.BaseMatch encodeMatch(IBetMatch in, StringPool pool, EncodeAction action, PartitionKey key) {
		// The instanceof test runs before delegating because the unkeyed overload casts without
		// checking and would throw ClassCastException on another sport's match.
		if (in instanceof BasketballMatch && codecHelper.verifyKey(in, key)) {
			return encodeMatch(in, pool);
		}
		return null;
	}

	@Override
	public Sports.BaseMatch encodeMatch(IBetMatch in, StringPool pool) {
		BasketballMatch input = (BasketballMatch) in;
		Sports.BaseMatch.Builder baseMatchBuilder = codecHelper.getBasketballMatchBuilder(in, pool);
		Basketball.BasketballMatch.Builder bbMatchBuilder = Basketball.BasketballMatch.newBuilder();

		if (input.gender() != null) {
			// Conversion goes by name, so Enum.valueOf throws IllegalArgumentException if the
			// protobuf enum has no constant with the same name; a null gender leaves the field
			// unset.
			bbMatchBuilder.setGender(Basketball.BasketballMatch.Gender.valueOf(input.gender().name()));
		}

		baseMatchBuilder.setBasketballMatch(bbMatchBuilder);

		return baseMatchBuilder.build();
	}

	@Override
	public Sports.BaseEvent encodeEvent(IBetEvent in, StringPool pool, EncodeAction action, PartitionKey key) {
		if (in instanceof BasketballEvent && codecHelper.verifyKey(in, key)) {
			BasketballEvent input = (BasketballEvent) in;
			Sports.BaseEvent.Builder baseEventBuilder = codecHelper.getBasketballEventBuilder(in, pool);

			Sports.EventType.Builder eventTypeBuilder = Sports.EventType.newBuilder();
			eventTypeBuilder.setBasketballEventType(Basketball.BasketballEvent.Type.valueOf(input.eventType().name()));
			baseEventBuilder.setEventType(eventTypeBuilder);

			// setState replaces the single state field on each call, so when several states pass
			// the key check, only the last one is kept in the message.
			for (IBetEventState state : in.eventStates()) {
				Sports.BaseEventState pbufState = encodeState(state, pool, key);
				if (pbufState != null) {
					baseEventBuilder.setState(pbufState);
				}
			}

			return baseEventBuilder.build();
		}
		return null;
	}

	@Override
	public Sports.BaseEvent encodeEvent(IBetEvent in, StringPool pool) {
		BasketballEvent input = (BasketballEvent) in;
		Sports.BaseEvent.Builder baseEventBuilder = codecHelper.getBasketballEventBuilder(in, pool);

		Sports.EventType.Builder eventTypeBuilder = Sports.EventType.newBuilder();
		eventTypeBuilder.setBasketballEventType(Basketball.BasketballEvent.Type.valueOf(input.eventType().name()));
		baseEventBuilder.setEventType(eventTypeBuilder);

		// Unlike the keyed overload, this one does not filter states by partition key; every state
		// is encoded and the last one again wins.
		for (IBetEventState state : in.eventStates()) {
			Sports.BaseEventState pbufState = encodeState(state, pool);
			if (pbufState != null) {
				baseEventBuilder.setState(pbufState);
			}
		}

		return baseEventBuilder.build();
	}

	@Override
	public Sports.BaseRecord encodeRecord(IBetRecord in, StringPool pool, EncodeAction action, boolean excludeRateId,
			PartitionKey key) {
		if (in instanceof BasketballRecord && codecHelper.verifyKey(in, key)) {
			return encodeRecord(in, pool, excludeRateId);
		}
		return null;
	}

	@Override
	public Sports.BaseRecord encodeRecord(IBetRecord in, StringPool pool,boolean excludeRateId) {
		// The CodecHelper builder fills the shared record fields and receives excludeRateId. Only
		// the settlement time type and the swapped flag are basketball-specific.
		Sports.BaseRecord.Builder baseRecordBuilder = codecHelper.getBaseRecordBuilder(in, pool, excludeRateId);
		baseRecordBuilder.setTimeType(encodeTimeType(in.timeType()));

		BasketballRecord bbRecord = (BasketballRecord) in;
		Basketball.BasketballRecord.Builder bbBuilder = Basketball.BasketballRecord.newBuilder();
		bbBuilder.setSwapped(bbRecord.isSwapped());

		baseRecordBuilder.setBasketballRecord(bbBuilder.build());
		return baseRecordBuilder.build();
	}

	private Sports.BaseEventState encodeState(IBetEventState in, StringPool pool, PartitionKey key) {
		if (in instanceof BasketballEventState && codecHelper.verifyKey(in, key)) {
			return encodeState(in, pool);
		}
		return null;
	}

	private Sports.BaseEventState encodeState(IBetEventState in, StringPool pool) {
		BasketballEventState bbEventState = (BasketballEventState) in;
		Sports.BaseEventState.Builder baseEventStateBuilder = codecHelper.getBaseEventStateBuilder(in, pool);
		Basketball.BasketballEventState.Builder bbEventStateBuilder = Basketball.BasketballEventState.newBuilder();
		// The segment maps by name to the protobuf Segment enum; the timeout flag and book
		// priority are copied as they are.
		bbEventStateBuilder.setSegment(Basketball.BasketballEventState.Segment.valueOf(bbEventState.segment().name()));
		bbEventStateBuilder.setTimeout(bbEventState.isTimeout());
		bbEventStateBuilder.setBookPriority(bbEventState.bookPriority());
		baseEventStateBuilder.setBasketballEventState(bbEventStateBuilder);

		return baseEventStateBuilder.build();
	}

	private IBetMatch getMatch(String id, Collection<BasketballEvent> events, String host, String guest, long startTime, String league,
							   BasketballGender gender, String country, Map<String, String> meta){
		return new BasketballMatchImpl(host, guest, startTime, events, id, league, gender, country, meta);
	}

	@Override
	public Collection<IBetMatch> decodeMatch(Collection<Sports.BaseMatch> in, List<String> pool, EncodeAction action, PartitionKey key) {
		List<IBetMatch> result = new ArrayList<>(in.size());

		// Each string comes from the pool by index. Participants 0 and 1 become host and guest, so
		// a match with fewer than two participants makes getParticipants throw
		// IndexOutOfBoundsException. Decoded matches get an empty, fixed-size event list.
		for (Sports.BaseMatch baseMatch : in) {
			String id = pool.get(baseMatch.getId());
			String host = null;
			String guest = null;
			long startTime = 0;
			Collection<BasketballEvent> events = Arrays.asList();
			String league = null;
			BasketballGender gender = null;
			String country = null;
			Map<String, String> meta = null;

			host = (pool.get(baseMatch.getParticipants(0)));
			guest = (pool.get(baseMatch.getParticipants(1)));
			startTime = (baseMatch.getStartTime());
			league = pool.get(baseMatch.getLeague());
			// Meta is copied into a HashMap so partition-key entries can be added to it below.
			meta = new HashMap<String, String>(baseMatch.getMetaInfoMap());
			// The protobuf enum getter returns a constant rather than null when the field is
			// unset, so this branch runs in that case as well.
			if(baseMatch.getBasketballMatch().getGender() != null) {
				gender = BasketballGender.valueOf(baseMatch.getBasketballMatch().getGender().name());
			}
			country = (pool.get(baseMatch.getCountry()));
			// When a key is given, CodecHelper.populatePKIntoMetaInfo merges partition-key
			// information into meta, and its return value replaces the map.
			if(key!=null) {
				meta = CodecHelper.populatePKIntoMetaInfo(meta, key);
			}
			IBetMatch curr = getMatch(id, events, host, guest, startTime, league, gender, country, meta);
			result.add(curr);
		}

		return result;
	}

	private BasketballEvent getEvent(String id, Collection<BasketballRecord> records, Collection<BasketballEventState> states,
									   String matchId, BasketballEventType type, Map<String, String> meta){
		return new BasketballEventImpl(id, records, states, matchId, type, meta);
	}

	@Override
	public Collection<IBetMatch> decodeEvent(Collection<Sports.BaseEvent> in, List<String> pool, EncodeAction action, PartitionKey partition) {
		List<IBetMatch> result = new ArrayList<>(in.size());
		Map<String, List<BasketballEvent>> matchIdToEvents = new HashMap<>();

		for (Sports.BaseEvent baseEvent : in) {
			String id = pool.get(baseEvent.getId());
			String matchId = pool.get(baseEvent.getMatchId());
			Collection<BasketballRecord> records = Arrays.asList();
			// Each event carries exactly one state, decoded from its state field. decodeState
			// needs stats for two participants, so it throws if fewer are present.
			List<BasketballEventState> states = Arrays.asList(decodeState(matchId, id, baseEvent.getState(), pool, action, partition));
			BasketballEventType type = null;
			Map<String, String> meta = null;

			meta = new HashMap<String, String>(baseEvent.getMetaInfoMap());

			type = BasketballEventType.valueOf(baseEvent.getEventType().getBasketballEventType().name());

			BasketballEvent event = getEvent(id, records, states, matchId, type, meta);
			// Groups events by match id. For example, E1 on M1, E2 on M2 and E3 on M1 become M1
			// with [E1, E3] and M2 with [E2].
			List<BasketballEvent> events = matchIdToEvents.computeIfAbsent(matchId, (currMatchId) -> new ArrayList<>());
			events.add(event);
		}

		// Builds one placeholder match per match id, with null host, guest, league, gender and
		// country, a start time of 0 and empty meta. HashMap iteration means the result does not
		// follow input order.
		for (Map.Entry<String, List<BasketballEvent>> entry : matchIdToEvents.entrySet()) {
			String matchId = entry.getKey();
			IBetMatch currMatch = getMatch(matchId, entry.getValue(),null, null, 0, null,
					null,null ,new HashMap<String, String>());
			result.add(currMatch);
		}

		return result;
	}


	@Override
	public Collection<IBetMatch> decodeRecord(Collection<Sports.BaseRecord> in, List<String> pool, EncodeAction action, PartitionKey partition) {
		List<IBetMatch> result = new ArrayList<>(in.size());
		//keep track of event by match id
		Map<String, Map<String, BasketballEvent>> groupEventsByMatchIdAndEventId = new HashMap<>();
		//keep track of the record by match and event id
		Map<String, Map<String, ArrayList<BasketballRecord>>> matchEventIdToRecords = new HashMap<>();

		for (Sports.BaseRecord baseRecord : in) {

			long id = baseRecord.getId();
			OddType oddType = null;
			LBType lbType = null;
			TimeType timeType = null;
			String sportbook = pool.get(baseRecord.getSource());
			OddFormat oddFormat = null;
			Map<String, String> meta = null;

			float rateOver = 0;
			float rateUnder = 0;
			float rateEqual = 0;

			String rateOverId = null;
			String rateUnderId = null;
			String rateEqualId = null;


			float pivotValue = 0;
			PivotType pivotType = null;
			PivotBias pivotBias = null;

			oddType = OddType.valueOf(baseRecord.getOddType().name());
			lbType = LBType.valueOf(baseRecord.getLbType().name());
			// The time type is read from the settle field and mapped by name, the same way
			// decodeTimeType does it.
			timeType = BasketballTimeType.valueOf(baseRecord.getTimeType().getBasketballTimeType().getSettle().name());
			sportbook = pool.get(baseRecord.getSource());
			oddFormat = OddFormat.valueOf(baseRecord.getFormat().name());

			// Unlike the match and event paths, the protobuf meta map is used directly here and is
			// not copied into a HashMap.
			meta = baseRecord.getMetaInfoMap();

			pivotValue = baseRecord.getPivotValue();
			// Rates are positional: 0 is over, 1 is under and 2 is equal. A missing index throws
			// and stops the block, so values after it stay 0. For example, a record with two rates
			// keeps rateEqual at 0.
			try {
				rateOver = baseRecord.getRates(0);
				rateUnder = baseRecord.getRates(1);
				rateEqual = baseRecord.getRates(2);
			} catch (Exception e) {
				//Rates not passed
			}

			pivotType = PivotType.valueOf(baseRecord.getPivotType().name());
			pivotBias = PivotBias.valueOf(baseRecord.getPivotBias().name());

			// Rate ids are pool indices in the same positional order; any id after the first
			// missing one stays null.
			try {
				rateOverId = pool.get(baseRecord.getRateIds(0));
				rateUnderId = pool.get(baseRecord.getRateIds(1));
				rateEqualId = pool.get(baseRecord.getRateIds(2));
			} catch (Exception e) {
				//Rates not sent
			}


			String matchId = pool.get(baseRecord.getMatchId());
			String eventId = pool.get(baseRecord.getEventId());
			//basketball proto
			boolean isSwapped = baseRecord.getBasketballRecord().getSwapped();
			BasketballRecord basketballRecord = new BasketballRecordImpl(matchId, eventId, id, oddType, lbType, timeType, sportbook, oddFormat,
					meta, rateOver, rateUnder, rateEqual, pivotValue, pivotType, pivotBias, rateOverId, rateUnderId, rateEqualId,  isSwapped);

			//track the records for a particular event in a map
			Map<String, ArrayList<BasketballRecord>> eventMapping = matchEventIdToRecords.computeIfAbsent(matchId, ((s) -> new HashMap<>()));
			ArrayList<BasketballRecord> recordsList = eventMapping.computeIfAbsent(eventId, (key) -> new ArrayList<BasketballRecord>());
			recordsList.add(basketballRecord);

			Map<String, BasketballEvent> basketballEventMap = groupEventsByMatchIdAndEventId.computeIfAbsent(matchId, (key) -> new HashMap<>());
			// An event is created only on the first record of its (match, event) pair. It is
			// handed that pair's list, to which later records of the pair are appended, and it
			// gets null states and a null type.
			basketballEventMap.computeIfAbsent(eventId, (key) -> getEvent(eventId, recordsList ,null, matchId, null, new HashMap<>()));
		}

		// One placeholder match is built per match id, holding that match's events, with the same
		// null and zero fields used in decodeEvent.
		for (Map.Entry<String, Map<String, BasketballEvent>> eventsMapping : groupEventsByMatchIdAndEventId.entrySet()) {
			String matchId = eventsMapping.getKey();
			result.add(getMatch(matchId, eventsMapping.getValue().values(),null, null, 0, null,
					null,null ,new HashMap<String, String>()));
		}

		return result;
	}

	/**
	 * Participant stats 0 and 1 give the two sides' scores. The partition key and the ids are
	 * stored on the state, and the segment maps by name.
	 */
	public BasketballEventState decodeState(String matchId, String eventId, Sports.BaseEventState baseEventState, List<String> pool, EncodeAction action,
			PartitionKey key) {
		BasketballStats statsOne = null;
		BasketballStats statsTwo = null;
		int duration = 0;
		boolean timeOut = false;
		BasketballSegment segment = null;
		int bookPriority = 0;


		statsOne = new BasketballStats(baseEventState.getParticipantStats(0).getScoresList());
		statsTwo = new BasketballStats(baseEventState.getParticipantStats(1).getScoresList());
		duration = baseEventState.getDuration();
		Basketball.BasketballEventState bbEventState = baseEventState.getBasketballEventState();
		timeOut = bbEventState.getTimeout();
		segment = BasketballSegment.valueOf(bbEventState.getSegment().name());
		bookPriority = baseEventState.getBasketballEventState().getBookPriority();
		return new BasketballEventState(statsOne, statsTwo, duration, key, matchId, eventId, segment, timeOut, bookPriority );
	}

	@Override
	public Sports.TimeType encodeTimeType(TimeType timeType) {
		Sports.TimeType.Builder timeTypeBuilder = Sports.TimeType.newBuilder();
		Basketball.BasketballTimeType.Builder bbTimeTypeBuilder = Basketball.BasketballTimeType.newBuilder();
		// The cast throws ClassCastException for a non-basketball time type; the constant then
		// maps by name to SettleOn.
		BasketballTimeType bbTimeType = (BasketballTimeType) timeType;
		bbTimeTypeBuilder.setSettle(Basketball.BasketballTimeType.SettleOn.valueOf(bbTimeType.name()));
		timeTypeBuilder.setBasketballTimeType(bbTimeTypeBuilder);

		return timeTypeBuilder.build();
	}

	@Override
	public TimeType decodeTimeType(Sports.TimeType timeType) {
		// This is the inverse of encodeTimeType: the SettleOn constant maps back by name to the
		// BasketballTimeType value.
		return BasketballTimeType.valueOf(timeType.getBasketballTimeType().getSettle().name());
	}

}
