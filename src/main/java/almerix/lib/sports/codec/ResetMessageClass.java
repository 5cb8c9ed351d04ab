/*
 * Handles the reset message, which carries no payload. Writing yields an empty DataMessage builder
 * and reading yields no matches, whatever the input.
 */
package almerix.lib.sports.codec;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.protobuf.Sports;
import almerix.lib.sports.protobuf.Sports.DataMessage;

public class  ResetMessageClass extends AbstractMessageClass
{
    public ResetMessageClass(IMessageGroup group, int id, PartitionCodec partitionCodec, SportCodecs sportCodecs)
    {
        // Passes the same group, id and codecs up to the base class, as the insert message classes
        // do.
        super(group, id, partitionCodec, sportCodecs);
    }

    @Override
    public Sports.DataMessage.Builder write(IndexedSnapshot ds, ICodec codec, StringPool pool, Boolean excludeRateId
            , PartitionKey key)
            throws Exception
    {
        // The snapshot, codec, pool, flag and key are all ignored, and no Events, Matches or Odds
        // field is set.
        return DataMessage.newBuilder();
    }

    @Override
    public Collection<IBetMatch> read(DataMessage pbuf, ICodec codec
        , List<String> pool, PartitionKey partition)
    {
        // we do nothing on reset, it's a signal, nothing more
        return Collections.emptyList();
    }
}
