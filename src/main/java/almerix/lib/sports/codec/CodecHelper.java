/*
 * Converts feed API matches, events, event states and records into protobuf builders, replacing
 * string fields with indexes from a caller-supplied StringPool, and checks whether an API object
 * belongs to a PartitionKey. The partition key travels in metadata under AGGREGATE_KEY.
 * populatePKIntoMetaInfo writes it, verifyKey for matches reads it, and the match and event
 * builders leave it out of the copied metadata. Sport-specific builder methods only pick a
 * SportType and delegate to shared private builders, so a message's indexes can be read back only
 * with the pool used to build it.
 */
package almerix.lib.sports.codec;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.IParticipantStats;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.twoside.IB2Record;
import almerix.lib.sports.protobuf.Sports;
import almerix.lib.sports.util.PbufToApiConverter;

/**
 * Helper class for common utilities needed for all Sport Codec implementations.
 */
@Singleton
class CodecHelper {

  /**
   * Pairs keys[i] with values[i]. values must be at least as long as keys or indexing fails, and
   * extra values are ignored. A repeated key keeps its last value, and Guava's HashBiMap throws
   * IllegalArgumentException if a value is already bound to another key. For example, keys {a,b}
   * with values {1,2} give a→1, and 1→a through inverse().
   */
  public <K, V> BiMap<K, V> getMap(K[] keys, V[] values) {

    BiMap<K, V> map = HashBiMap.create();

    IntStream.range(0, keys.length)
      .boxed()
      .forEach(i -> map.put(keys[i], values[i]));

    return map;
  }

  /**
   * The check is delegated to PbufToApiConverter.containsKey with the stored AGGREGATE_KEY value
   * and the key's string form. It fails for a null key or missing metadata.
   */
  public boolean verifyKey(IBetMatch in, PartitionKey key) {
    return in.meta() != null &&
      key != null &&
      PbufToApiConverter.containsKey(in.meta().get("AGGREGATE_KEY"), key.toString());
  }

  public boolean verifyKey(IBetEventState in, PartitionKey key) {
    return key != null && key.equals(in.partitionKey());
  }

  /**
   * Returns true as soon as any state's partition key equals key. An event with no states, or a
   * null key, gives false.
   */
  public boolean verifyKey(IBetEvent event, PartitionKey key) {
    if (key == null) {
      return false;
    }
    for (final IBetEventState state : event.eventStates()) {

      if (key.equals(state.partitionKey())) {
        return true;
      }
    }
    return false;
  }

  /**
   * A record matches when both its source and its odd type equal the key's. A null key, or a null
   * on either of these record fields, gives false.
   */
  public boolean verifyKey(IBetRecord in, PartitionKey key) {
    return in.source() != null &&
      in.oddType() != null &&
      key != null &&
      in.source().equals(key.source()) &&
      in.oddType().equals(key.oddType());
  }


  public Sports.BaseMatch.Builder getBasketballMatchBuilder(IBetMatch in, StringPool pool) {
    return getBaseMatchBuilder(in, pool, Sports.SportType.BASKETBALL);
  }


  public Sports.BaseMatch.Builder getSoccerMatchBuilder(IBetMatch in, StringPool pool) {
    return getBaseMatchBuilder(in, pool, Sports.SportType.SOCCER);
  }

  public Sports.BaseMatch.Builder getTennisMatchBuilder(IBetMatch in, StringPool pool) {
    return getBaseMatchBuilder(in, pool, Sports.SportType.TENNIS);
  }

  /**
   * Participants keep their list order as pool indexes. Country is set only when present, so
   * otherwise it keeps the protobuf default.
   */
  private Sports.BaseMatch.Builder getBaseMatchBuilder(IBetMatch in, StringPool pool, Sports.SportType sportType) {

    Sports.BaseMatch.Builder baseMatchBuilder = Sports.BaseMatch.newBuilder();

    baseMatchBuilder.setId(pool.getIndexOf(in.id()));
    baseMatchBuilder.setLeague(pool.getIndexOf(in.league()));
    baseMatchBuilder.setStartTime(in.startTime());

    if (in.getCountry() != null) {
      baseMatchBuilder.setCountry(pool.getIndexOf(in.getCountry()));
    }


    if (in.meta() != null) {

      Map<String, String> filteredMeta = in.meta()
        .entrySet()
        .stream()
        .filter(e -> !e.getKey().equals("AGGREGATE_KEY"))
        .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

      baseMatchBuilder.putAllMetaInfo(filteredMeta);
    }


    List<String> parts = in.participants();


    baseMatchBuilder.addAllParticipants(parts
      .stream()
      .map(name -> pool.getIndexOf(name))
      .collect(Collectors.toList()));

    return baseMatchBuilder;
  }

  public Sports.BaseEvent.Builder getBasketballEventBuilder(IBetEvent in, StringPool pool) {
    return getBaseEventBuilder(in, pool, Sports.SportType.BASKETBALL);
  }

  public Sports.BaseEvent.Builder getSoccerEventBuilder(IBetEvent in, StringPool pool) {
    return getBaseEventBuilder(in, pool, Sports.SportType.SOCCER);
  }

  public Sports.BaseEvent.Builder getTennisEventBuilder(IBetEvent in, StringPool pool) {
    return getBaseEventBuilder(in, pool, Sports.SportType.TENNIS);
  }

  /**
   * Applies the same pooling as the match builder: id and match id become pool indexes, and
   * metadata is copied without AGGREGATE_KEY.
   */
  private Sports.BaseEvent.Builder getBaseEventBuilder(IBetEvent in, StringPool pool, Sports.SportType sportType) {

    Sports.BaseEvent.Builder baseEventBuilder = Sports.BaseEvent.newBuilder();

    baseEventBuilder.setId(pool.getIndexOf(in.id()));
    baseEventBuilder.setMatchId(pool.getIndexOf(in.matchId()));

    if (in.meta() != null) {

      Map<String, String> filteredMeta = in.meta()
        .entrySet()
        .stream()
        .filter(e -> !e.getKey().equals("AGGREGATE_KEY"))
        .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

      baseEventBuilder.putAllMetaInfo(filteredMeta);
    }

    return baseEventBuilder;
  }

  /**
   * Unlike matches and events, the record id is set as is rather than pooled, and metadata is
   * copied whole. Enums are converted by constant name, so valueOf throws IllegalArgumentException
   * when the protobuf enum lacks a name.
   */
  public Sports.BaseRecord.Builder getBaseRecordBuilder(IBetRecord in, StringPool pool, boolean excludeRateIds) {

    Sports.BaseRecord.Builder baseRecordBuilder = Sports.BaseRecord.newBuilder();
    baseRecordBuilder.setId(in.id());
    baseRecordBuilder.setMatchId(pool.getIndexOf(in.matchId()));
    baseRecordBuilder.setEventId(pool.getIndexOf(in.eventId()));
    baseRecordBuilder.setSource(pool.getIndexOf(in.source()));


    baseRecordBuilder.setOddType(Sports.OddType.valueOf(in.oddType().name()));

    if (in.meta() != null) {
      baseRecordBuilder.putAllMetaInfo(in.meta());
    }

    baseRecordBuilder.setFormat(Sports.OddFormat.valueOf(in.oddFormat().name()));
    baseRecordBuilder.addAllRates(in.rates());

    // Null rate ids are skipped, so this list can be shorter than rates and no longer match it by
    // position.
    if (!excludeRateIds) {
      List<String> rateIds = in.rateIds();
      baseRecordBuilder.addAllRateIds(rateIds.stream()
        .filter(x -> x != null)
        .map(x -> pool.getIndexOf(x))
        .collect(Collectors.toList()));
    }

    baseRecordBuilder.setLbType(Sports.LBType.valueOf(in.lbType().name()));


    // Only two-sided records carry pivot value, type and bias; other records leave these fields
    // unset.
    if (in instanceof IB2Record) {
      IB2Record b2Record = (IB2Record) in;

      baseRecordBuilder.setPivotValue(b2Record.pivotValue());
      baseRecordBuilder.setPivotType(Sports.PivotType.valueOf(b2Record.pivotType().name()));
      baseRecordBuilder.setPivotBias(Sports.PivotBias.valueOf(b2Record.pivotBias().name()));
    }
    return baseRecordBuilder;
  }


  /**
   * Copies only the duration and each participant's scores, one Stats entry per participant in
   * list order.
   */
  public Sports.BaseEventState.Builder getBaseEventStateBuilder(IBetEventState in, StringPool pool) {

    Sports.BaseEventState.Builder baseEventStateBuilder = Sports.BaseEventState.newBuilder();
    baseEventStateBuilder.setDuration(in.duration());
    List<IParticipantStats> stats = in.stats();
    stats.stream()
      .forEach(stat -> baseEventStateBuilder.addParticipantStats(
        Sports.Stats.newBuilder()
          .addAllScores(stat.getScores())));


    return baseEventStateBuilder;
  }

  /**
   * Writes the key's string form under AGGREGATE_KEY, overwriting any earlier value. A non-null
   * map is changed in place and returned, and a null map is replaced by a new HashMap. key must be
   * non-null.
   */
  public static Map<String, String> populatePKIntoMetaInfo(Map<String, String> meta, PartitionKey key) {
    if (meta == null) {
      meta = new HashMap<>();
    }
    meta.put("AGGREGATE_KEY", key.toString());
    return meta;
  }
}
