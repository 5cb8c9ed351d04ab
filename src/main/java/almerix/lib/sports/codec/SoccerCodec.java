/*
 * Converts soccer matches, events, event states and odds records between the feed's domain objects
 * and the protobuf messages in Sports and Soccer. Encoding writes strings through a StringPool,
 * lets CodecHelper build the shared base message, and then attaches the soccer-specific
 * sub-message. The keyed overloads first return null for non-soccer input or when the helper's key
 * check fails. Decoding resolves each string field as an index into the pool list and rebuilds a
 * tree of matches holding events holding records or states, grouped by match id and event id
 * through maps. Enum values cross the boundary through BiMaps built once in the constructor:
 * forward for encoding, inverse for decoding.
 */
package almerix.lib.sports.codec;

import com.google.common.collect.BiMap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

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
import almerix.lib.feed.soccer.LeagueType;
import almerix.lib.feed.soccer.SoccerEvent;
import almerix.lib.feed.soccer.SoccerEventImpl;
import almerix.lib.feed.soccer.SoccerEventState;
import almerix.lib.feed.soccer.SoccerEventType;
import almerix.lib.feed.soccer.SoccerGender;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.feed.soccer.SoccerMatchImpl;
import almerix.lib.feed.soccer.SoccerRecord;
import almerix.lib.feed.soccer.SoccerRecordImpl;
import almerix.lib.feed.soccer.SoccerSegment;
import almerix.lib.feed.soccer.SoccerTimeType;
import almerix.lib.sports.protobuf.Soccer;
import almerix.lib.sports.protobuf.Sports;

/**
 * Guice shares one instance; its fields are assigned only in the constructor and only read
 * afterwards.
 */
@Singleton
class SoccerCodec implements ICodec {
	/**
	 * Every encode path hands the shared base fields to this helper, and the keyed entry points
	 * use its key check.
	 */
	private CodecHelper codecHelper;
	/**
	 * Each map pairs a domain enum with its protobuf counterpart, get encoding and inverse().get
	 * decoding, so a constant the helper left unpaired yields null in either direction, and a null
	 * handed to a protobuf setter throws NullPointerException.
	 */
	private BiMap<SoccerGender, Soccer.SoccerMatch.Gender> genderMap;
	private BiMap<LeagueType, Soccer.SoccerMatch.LeagueType> leagueTypeMap;
	private BiMap<SoccerEventType, Soccer.SoccerEvent.Type> eventTypeMap;
	private BiMap<SoccerTimeType, Soccer.SoccerTimeType.SettleOn> timeTypeMap;
	private BiMap<SoccerSegment, Soccer.SoccerEventState.Segment> segmentMap;
	private BiMap<OddType, Sports.OddType> oddTypeMap;
	private BiMap<LBType, Sports.LBType> lbTypeMap;
	private BiMap<OddFormat, Sports.OddFormat> oddFormatMap;
	private BiMap<PivotBias, Sports.PivotBias> pivotBiasMap;
	private BiMap<PivotType, Sports.PivotType> pivotTypeMap;
	
	@Inject
	public SoccerCodec(CodecHelper codecHelper) {
		this.codecHelper = codecHelper;
		this.genderMap = codecHelper.getMap(SoccerGender.values(), Soccer.SoccerMatch.Gender.values());
		this.leagueTypeMap = codecHelper.getMap(LeagueType.values(), Soccer.SoccerMatch.LeagueType.values());
		this.eventTypeMap = codecHelper.getMap(SoccerEventType.values(), Soccer.SoccerEvent.Type.values());
		this.timeTypeMap = codecHelper.getMap(SoccerTimeType.values(), Soccer.SoccerTimeType.SettleOn.values());
		this.segmentMap = codecHelper.getMap(SoccerSegment.values(), Soccer.SoccerEventState.Segment.values());
		this.oddTypeMap = codecHelper.getMap(OddType.values(), Sports.OddType.values());
		this.lbTypeMap = codecHelper.getMap(LBType.values(), Sports.LBType.values());
		this.oddFormatMap = codecHelper.getMap(OddFormat.values(), Sports.OddFormat.values());
		this.pivotBiasMap = codecHelper.getMap(PivotBias.values(), Sports.PivotBias.values());
		this.pivotTypeMap = codecHelper.getMap(PivotType.values(), Sports.PivotType.values());
	}
	
	@Override
	public Sports.BaseMatch encodeMatch(IBetMatch in, StringPool pool, EncodeAction action, PartitionKey key) {
		// Yields null instead of throwing when the match is of another sport or fails the helper's
		// key check, so callers must skip null results.
		if ( in instanceof SoccerMatch && codecHelper.verifyKey(in, key) ) {
			return encodeMatch(in, pool);
		} else {
			return null;
		}
	}
	
	@Override
	public Sports.BaseMatch encodeMatch(IBetMatch in, StringPool pool) {
		SoccerMatch soccerMatch = (SoccerMatch) in;
		Sports.BaseMatch.Builder baseMatchBuilder = codecHelper.getSoccerMatchBuilder(in, pool);
		Soccer.SoccerMatch.Builder soccerMatchBuilder = Soccer.SoccerMatch.newBuilder();
		// Gender and league type are optional: when null the field is left unset and the message
		// keeps the protobuf default.
		if ( soccerMatch.gender() != null) {
			soccerMatchBuilder.setGender(genderMap.get(soccerMatch.gender()));
		}
		if ( soccerMatch.leagueType() != null ) {
			soccerMatchBuilder.setLeagueType(leagueTypeMap.get(soccerMatch.leagueType()));
		}

		// setSoccerMatch with a builder copies its content at this call, so gender and league type
		// must already be set.
		baseMatchBuilder.setSoccerMatch(soccerMatchBuilder);
		return baseMatchBuilder.build();
	}

	@Override
	public Sports.BaseEvent encodeEvent(IBetEvent in, StringPool pool, EncodeAction action, PartitionKey key) {
		if ( in instanceof SoccerEvent && codecHelper.verifyKey(in, key) ) {
			SoccerEvent soccerEvent = (SoccerEvent) in;
			Sports.BaseEvent.Builder baseEventBuilder = codecHelper.getSoccerEventBuilder(in, pool);
			Soccer.SoccerEvent.Builder soccerEventBuilder = Soccer.SoccerEvent.newBuilder();
			// The soccer sub-message is attached while still empty; the builder is copied at this
			// call, so anything set on soccerEventBuilder afterwards would not reach the message.
			baseEventBuilder.setSoccerEvent(soccerEventBuilder);
			Sports.EventType.Builder eventTypeBuilder = Sports.EventType.newBuilder();
			// A null or unpaired event type makes this setter throw NullPointerException.
			eventTypeBuilder.setSoccerEventType(eventTypeMap.get(soccerEvent.eventType()));
			baseEventBuilder.setEventType(eventTypeBuilder);
			// Each state goes through the keyed encodeState, so a state of another sport or one
			// failing the key check is not encoded.
			for ( IBetEventState state : in.eventStates() ) {
				Sports.BaseEventState pbufState = encodeState(state, pool, key);
				if ( pbufState != null ) {
					baseEventBuilder.setState(pbufState);
				}
			}
			return baseEventBuilder.build();
		} else {
			return null;
		}
	}
	
	@Override
	public Sports.BaseEvent encodeEvent(IBetEvent in, StringPool pool) {
		SoccerEvent soccerEvent = (SoccerEvent) in;
		Sports.BaseEvent.Builder baseEventBuilder = codecHelper.getSoccerEventBuilder(in, pool);
		Soccer.SoccerEvent.Builder soccerEventBuilder = Soccer.SoccerEvent.newBuilder();
		baseEventBuilder.setSoccerEvent(soccerEventBuilder);
		Sports.EventType.Builder eventTypeBuilder = Sports.EventType.newBuilder();
		eventTypeBuilder.setSoccerEventType(eventTypeMap.get(soccerEvent.eventType()));
		baseEventBuilder.setEventType(eventTypeBuilder);
		for ( IBetEventState state : in.eventStates() ) {
			Sports.BaseEventState pbufState = encodeState(state, pool);
			if ( pbufState != null ) {
				baseEventBuilder.setState(pbufState);
			}
		}
		return baseEventBuilder.build();
	}
	
	@Override
	public Sports.BaseRecord encodeRecord(IBetRecord in, StringPool pool, EncodeAction action, boolean excludeRateId, PartitionKey key) {
		if ( in instanceof SoccerRecord && codecHelper.verifyKey(in, key) ) {
			return encodeRecord(in, pool, excludeRateId);
		} else {
			return null;
		}
	}

	@Override
	public Sports.BaseRecord encodeRecord(IBetRecord in, StringPool pool, boolean excludeRateId) {
		SoccerRecord soccerRecord = (SoccerRecord) in;
		Sports.BaseRecord.Builder baseRecordBuilder = codecHelper.getBaseRecordBuilder(in, pool, excludeRateId);
      	baseRecordBuilder.setTimeType(encodeTimeType(in.timeType()));
      	Soccer.SoccerRecord.Builder soccerBuilder = Soccer.SoccerRecord.newBuilder();
      	soccerBuilder.setSwapped(soccerRecord.isSwapped());
      	baseRecordBuilder.setSoccerRecord(soccerBuilder.build());
		return baseRecordBuilder.build();
	}
	
	/**
	 * Guarded variant used by the keyed encodeEvent: null for non-soccer states or a failed key
	 * check.
	 */
	private Sports.BaseEventState encodeState(IBetEventState in, StringPool pool, PartitionKey key) {
		if ( in instanceof SoccerEventState && codecHelper.verifyKey(in, key) ) {
			return encodeState(in, pool);
		} else {
			return null;
		}
	}

	/**
	 * Only bookPriority and segment go into the soccer sub-message, the helper fills the base
	 * state, and decodeState reads both back.
	 */
	private Sports.BaseEventState encodeState(IBetEventState in, StringPool pool) {
		SoccerEventState soccerEventState = (SoccerEventState) in;
		Sports.BaseEventState.Builder baseEventStateBuilder = codecHelper.getBaseEventStateBuilder(in, pool);
		Soccer.SoccerEventState.Builder soccerEventStateBuilder = Soccer.SoccerEventState.newBuilder();
		soccerEventStateBuilder.setBookPriority(soccerEventState.bookPriority());
		soccerEventStateBuilder.setSegment(segmentMap.get(soccerEventState.segment()));
		baseEventStateBuilder.setSoccerEventState(soccerEventStateBuilder);
		return baseEventStateBuilder.build();
	}

	@Override
	public Collection<IBetMatch> decodeMatch(Collection<Sports.BaseMatch> in, List<String> pool, EncodeAction action, PartitionKey pk) {
		List<IBetMatch> result = new ArrayList<>();
		
		for ( Sports.BaseMatch baseMatch : in ) {
			String id = pool.get(baseMatch.getId());
			String p1 = null;
			String p2 = null;
			long startTime = 0;
			Collection<SoccerEvent> events = new ArrayList<>();
			String league = null;
			Map<String, String> meta = new HashMap<>();
			LeagueType leagueType = null;
			SoccerGender gender = null;
			String country = null;

			p1 = pool.get(baseMatch.getParticipants(0));
			p2 = pool.get(baseMatch.getParticipants(1));
			startTime = baseMatch.getStartTime();
			league = pool.get(baseMatch.getLeague());
			if ( baseMatch.getSoccerMatch().getLeagueType() != null ) {
				leagueType = leagueTypeMap.inverse().get(baseMatch.getSoccerMatch().getLeagueType());
			}
			if ( baseMatch.getSoccerMatch().getGender() != null ) {
				gender = genderMap.inverse().get(baseMatch.getSoccerMatch().getGender());
			}
			// Copied into a HashMap because protobuf returns an unmodifiable map view and the
			// partition key may be merged in next.
			meta = new HashMap<>(baseMatch.getMetaInfoMap());
			country = pool.get(baseMatch.getCountry());
			
			// With a partition key the helper's result replaces meta; with a null pk the copied
			// protobuf meta is kept as is.
			if ( pk != null ) {
				meta = CodecHelper.populatePKIntoMetaInfo(meta, pk);
			}
			IBetMatch soccerMatch = new SoccerMatchImpl(p1, p2, startTime, events, id, league, meta, leagueType, gender, country);
			result.add(soccerMatch);
		}
		return result;
	}

	@Override
	public Collection<IBetMatch> decodeEvent(Collection<Sports.BaseEvent> in, List<String> pool, EncodeAction action, PartitionKey pk) {
		Map<String, List<SoccerEvent>> resultEvents = new HashMap<>();
		Map<String, IBetMatch> resultMatches = new HashMap<>();

		for ( Sports.BaseEvent baseEvent : in ) {
			String matchId = pool.get(baseEvent.getMatchId());
			// The list is fetched first so the match lambda below captures the list for this id;
			// computeIfAbsent keeps one list and one match per match id when ids repeat.
			List<SoccerEvent> events = resultEvents.computeIfAbsent(matchId, key -> new ArrayList<>());
			resultMatches.computeIfAbsent(matchId, key -> new SoccerMatchImpl(null, null, 0, events, matchId, null, new HashMap<>(), null, null, null));

			String id = pool.get(baseEvent.getId());
			SoccerEventType type = null;
			Map<String, String> meta = null;

			type = eventTypeMap.inverse().get(baseEvent.getEventType().getSoccerEventType());
			meta = new HashMap<>(baseEvent.getMetaInfoMap());
			// Each BaseEvent holds a single state, so the decoded event gets a one-element
			// fixed-size list from Arrays.asList.
			List<SoccerEventState> states = Arrays.asList(decodeState(matchId, id, baseEvent.getState(), pool, action, pk));
			// Events decoded here start with an empty record list.
			events.add(new SoccerEventImpl(id, new ArrayList<>(), states, matchId, type, meta));
		}

		return resultMatches.values();
	}

	@Override
	public Collection<IBetMatch> decodeRecord(Collection<Sports.BaseRecord> in, List<String> pool, EncodeAction action, PartitionKey pk) {
		Map<String, IBetMatch> resultMatches = new HashMap<>();
		Map<String, List<SoccerEvent>> groupEventsByMatchId = new HashMap<>();
		// Matches & Events need to be added to the IBetMatch to be sent back by API. The purpose of these maps are to help nested
		// addition of those data type into another data type's "children" list
		
		Map<String, Map<String, List<SoccerRecord>>> resultRecords = new HashMap<>();
		Map<String, Map<String, SoccerEvent>> groupEventsByMatchIdAndEventId = new HashMap<>();

		for ( Sports.BaseRecord baseRecord : in ) {
			String matchId = pool.get(baseRecord.getMatchId());
			List<SoccerEvent> events = groupEventsByMatchId.computeIfAbsent(matchId, key -> new ArrayList<>());
			resultMatches.computeIfAbsent(matchId, key -> new SoccerMatchImpl(null, null, 0, events, matchId, null, new HashMap<>(), null, null, null));

			Map<String, List<SoccerRecord>> eventMap = resultRecords.computeIfAbsent(matchId, key -> new HashMap<>());
			Map<String, SoccerEvent> groupEventsByEventId = groupEventsByMatchIdAndEventId.computeIfAbsent(matchId, key -> new HashMap<>());

			String eventId = pool.get(baseRecord.getEventId());
			// Runs once per match id and event id pair: records for match A with event ids 1, 1, 2
			// create two events, appended to A's list and indexed by id, and the second record
			// reuses event 1's list.
			List<SoccerRecord> records = eventMap.computeIfAbsent(eventId, key -> {
				List<SoccerRecord> initialRecords = new ArrayList<>();
				SoccerEventImpl impl = new SoccerEventImpl(eventId, initialRecords, new ArrayList<>(), matchId, null, new HashMap<>());
				events.add(impl);
				groupEventsByEventId.put(eventId, impl);
				return initialRecords;
			});

			long id = baseRecord.getId();
			OddType oddType = null;
			LBType lbType = null;
			SoccerTimeType timetype = null;
			String sportbook = pool.get(baseRecord.getSource());
			OddFormat oddFormat = null;
			Map<String, String> meta = null;
			float rateOver = 0f;
			float rateUnder = 0f;
			float rateEqual = 0f;
			float pivotValue = 0f;
			PivotType pivotType = null;
			PivotBias pivotBias = null;
			String rateOverId = null;
			String rateUnderId = null;
			String rateEqualId = null;

			oddType = oddTypeMap.inverse().get(baseRecord.getOddType());
			lbType = lbTypeMap.inverse().get(baseRecord.getLbType());
			timetype = timeTypeMap.inverse().get(baseRecord.getTimeType().getSoccerTimeType().getSettle());
			oddFormat = oddFormatMap.inverse().get(baseRecord.getFormat());
			// Unlike the match and event decoders, the protobuf map is passed on directly without
			// a mutable copy.
			meta = baseRecord.getMetaInfoMap();
			// Rates are positional, index 0 over, 1 under and 2 equal, so a record with fewer than
			// three rates throws IndexOutOfBoundsException.
			rateOver = baseRecord.getRates(0);
			rateUnder = baseRecord.getRates(1);
			rateEqual = baseRecord.getRates(2);
			// Rate ids are optional because encodeRecord can exclude them; when any are present
			// three are read in the same over, under, equal order, otherwise all three ids stay
			// null.
			if ( baseRecord.getRateIdsCount() > 0 ) {
				rateOverId = pool.get(baseRecord.getRateIds(0));
				rateUnderId = pool.get(baseRecord.getRateIds(1));
				rateEqualId = pool.get(baseRecord.getRateIds(2));
			}
			pivotValue = baseRecord.getPivotValue();
			pivotType = pivotTypeMap.inverse().get(baseRecord.getPivotType());
			pivotBias = pivotBiasMap.inverse().get(baseRecord.getPivotBias());
			boolean isSwapped = false;
			if ( baseRecord.getSoccerRecord() != null ) {
				isSwapped = baseRecord.getSoccerRecord().getSwapped();
			}

			SoccerRecord soccerRecord = new SoccerRecordImpl(matchId, eventId, id, oddType, lbType, timetype, sportbook, oddFormat, meta, rateOver, rateUnder, rateEqual, pivotValue, pivotType, pivotBias,  rateOverId, rateUnderId, rateEqualId, isSwapped);
			records.add(soccerRecord);
		}
		return resultMatches.values();
	}

	/**
	 * Participant stats are positional, index 0 host and 1 guest, and within each, score slot 0
	 * becomes the score and slot 1 the card count, so both entries with at least two scores must
	 * be present.
	 */
	private SoccerEventState decodeState(String matchId, String eventId, Sports.BaseEventState baseEventState, List<String> pool, EncodeAction action, PartitionKey pk) {
		int duration = 0;
		byte hostScore = -1;
		byte guestScore = -1;
		byte hostCard = -1;
		byte guestCard = -1;
		SoccerSegment segment = null;
		int bookPriority = 0;

		duration = baseEventState.getDuration();

		Sports.Stats hostStats = baseEventState.getParticipantStats(0);
		Sports.Stats guestStats = baseEventState.getParticipantStats(1);

		// Narrowing to byte keeps only the low 8 bits: 3 stays 3, but 300 becomes 44 and 200
		// becomes -56.
		hostScore = (byte)hostStats.getScores(0);
		hostCard = (byte)hostStats.getScores(1);
		guestScore = (byte)guestStats.getScores(0);
		guestCard = (byte)guestStats.getScores(1);
		segment = segmentMap.inverse().get(baseEventState.getSoccerEventState().getSegment());
		bookPriority = baseEventState.getSoccerEventState().getBookPriority();
		
		// The partition key given to decodeEvent is stored on each state and may be null.
		return new SoccerEventState(duration, pk, matchId, eventId, hostScore, guestScore, hostCard, guestCard, segment, bookPriority);
	}

    @Override
    public Sports.TimeType encodeTimeType(TimeType timeType) {
    	Sports.TimeType.Builder timeTypeBuilder = Sports.TimeType.newBuilder();
    	Soccer.SoccerTimeType.Builder soccerTimeTypeBuilder = Soccer.SoccerTimeType.newBuilder();
    	soccerTimeTypeBuilder.setSettle(timeTypeMap.get((SoccerTimeType) timeType));
    	timeTypeBuilder.setSoccerTimeType(soccerTimeTypeBuilder);
    	return timeTypeBuilder.build();
    }
    
    @Override
    public TimeType decodeTimeType(Sports.TimeType timeType) {
    	return timeTypeMap.inverse().get(timeType.getSoccerTimeType().getSettle());
    }
}
