/*
 * Declares the two-way conversion between feed matches, events and records and their protobuf
 * messages, plus a mapping of the time-type enum in both directions. Encoders take one entity and
 * a StringPool. Decoders take a whole collection of messages and a List<String>, and they always
 * return matches, whatever the message kind. Each decode has a short default form that passes null
 * for both the EncodeAction and the PartitionKey.
 */
package almerix.lib.sports.codec;

import java.util.Collection;
import java.util.List;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.TimeType;
import almerix.lib.sports.protobuf.Sports;
import almerix.lib.sports.protobuf.Sports.BaseEvent;
import almerix.lib.sports.protobuf.Sports.BaseMatch;
import almerix.lib.sports.protobuf.Sports.BaseRecord;

public interface ICodec
{
    /**
     * Implementations must handle a null action and a null key, because the short overload below
     * forwards exactly those values.
     */
    Collection<IBetMatch> decodeMatch(Collection<BaseMatch> matches, List<String> pool, EncodeAction encodeAction, PartitionKey partitionKey);
    default Collection<IBetMatch> decodeMatch(Collection<BaseMatch> matches, List<String> pool)
    {
        return decodeMatch(matches, pool, null, null);
    }

    BaseMatch encodeMatch(IBetMatch match, StringPool pool, EncodeAction encodeAction, PartitionKey partitionKey);
    BaseMatch encodeMatch(IBetMatch match, StringPool pool);

    Collection<IBetMatch> decodeEvent(Collection<BaseEvent> events, List<String> pool, EncodeAction encodeAction, PartitionKey partitionKey);
    default Collection<IBetMatch> decodeEvent(Collection<BaseEvent> events, List<String> pool)
    {
        return decodeEvent(events, pool, null, null);
    }

    BaseEvent encodeEvent(IBetEvent event, StringPool pool, EncodeAction encodeAction, PartitionKey partitionKey);
    BaseEvent encodeEvent(IBetEvent event, StringPool pool);

    Collection<IBetMatch> decodeRecord(Collection<BaseRecord> records, List<String> pool, EncodeAction encodeAction
            , PartitionKey partitionKey);
    default Collection<IBetMatch> decodeRecord(Collection<BaseRecord> records, List<String> pool)
    {
        return decodeRecord(records, pool, null, null);
    }

    /**
     * Only the record encoder takes the excludeRateId flag, which callers pass through from the
     * message writer.
     */
    BaseRecord encodeRecord(IBetRecord record, StringPool pool, EncodeAction encodeAction, boolean excludeRateId
            , PartitionKey partitionKey);
    BaseRecord encodeRecord(IBetRecord record, StringPool pool, boolean excludeRateId);

    Sports.TimeType encodeTimeType(TimeType timeType);

    TimeType decodeTimeType(Sports.TimeType timeType);
}
