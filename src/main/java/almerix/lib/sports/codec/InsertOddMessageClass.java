/*
 * Builds and reads the insert message for odds. Writing walks the snapshot's matches for the key's
 * sport, then each match's events, then each event's records for the key's source. Every record is
 * encoded with the INSERT action into one Odds list. Reading returns the codec's decoded matches
 * for that list.
 */
package almerix.lib.sports.codec;

import java.util.Collection;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.protobuf.Sports;
import almerix.lib.sports.protobuf.Sports.BaseRecord;
import almerix.lib.sports.protobuf.Sports.DataMessage;
import almerix.lib.sports.protobuf.Sports.Odds;

public class InsertOddMessageClass extends AbstractMessageClass
{
    public InsertOddMessageClass(IMessageGroup group, int id, PartitionCodec partitionCodec, SportCodecs sportCodec)
    {
        super(group, id, partitionCodec, sportCodec);
    }

    @Override
    public Sports.DataMessage.Builder write(IndexedSnapshot input, ICodec codec, StringPool pool, Boolean excludeRateId
            , PartitionKey key) throws Exception
    {
        DataMessage.Builder output = DataMessage.newBuilder();

        Odds.Builder odds = Odds.newBuilder();
        for(IBetMatch match : input.matches(key.sportType()))
        {
            for ( IBetEvent event : match.events() )
            {
                // Records are fetched per source, so the same event can contribute different odds
                // under keys that differ only in source.
                for (IBetRecord rec : event.getRecords(key.source()))
                {
                    // excludeRateId is a boxed Boolean passed to a primitive parameter, so a null
                    // value here throws a NullPointerException on unboxing.
                    BaseRecord pbufOdd = codec.encodeRecord(rec, pool, EncodeAction.INSERT, excludeRateId, key);
                    if ( pbufOdd != null )
                    {
                        odds.addOdds(pbufOdd);
                    }
                }
            }
        }

        output.setOdds(odds);

        return output;
    }

    @Override
    public Collection<IBetMatch> read(DataMessage pbuf, ICodec codec, List<String> pool, PartitionKey partition)
    {
        return codec.decodeRecord(pbuf.getOdds().getOddsList(), pool, EncodeAction.INSERT, partition);
    }
}
