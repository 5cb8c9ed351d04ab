/*
 * Builds and reads the insert message for matches. Each match of the key's sport in the snapshot
 * is encoded once with the INSERT action and collected into a Matches list. Reading decodes that
 * list with the same action and partition.
 */
package almerix.lib.sports.codec;

import java.util.Collection;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.protobuf.Sports;
import almerix.lib.sports.protobuf.Sports.BaseMatch;
import almerix.lib.sports.protobuf.Sports.DataMessage;
import almerix.lib.sports.protobuf.Sports.Matches;

public class InsertMatchMessageClass extends AbstractMessageClass
{
    public InsertMatchMessageClass(IMessageGroup group, int id, PartitionCodec partitionCodec, SportCodecs sportCodec)
    {
        super(group, id, partitionCodec, sportCodec);
    }

    @Override
    public Sports.DataMessage.Builder write(IndexedSnapshot input, ICodec codec, StringPool pool, Boolean excludeRateId
        , PartitionKey key) throws Exception
    {
        DataMessage.Builder output = DataMessage.newBuilder();

            Matches.Builder builder = Matches.newBuilder();
            for (IBetMatch match : input.matches(key.sportType()))
            {
                BaseMatch baseMatch = codec.encodeMatch(match, pool, EncodeAction.INSERT, key);
                // Matches for which the codec returns null are left out, so the list can be
                // shorter than the snapshot's match count.
                if ( baseMatch != null )
                {
                    builder.addMatches(baseMatch);
                }
            }
            // The Matches field is attached even if it is empty, which leaves the message with a
            // present but empty Matches field.
            output.setMatches(builder);

        return output;
    }

    @Override
    public Collection<IBetMatch> read(DataMessage pbuf, ICodec codec, List<String> pool, PartitionKey partition)
    {
        return codec.decodeMatch(pbuf.getMatches().getMatchesList(), pool, EncodeAction.INSERT, partition);
    }
}
