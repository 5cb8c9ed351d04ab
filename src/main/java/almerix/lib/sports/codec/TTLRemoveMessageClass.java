/*
 * A message class that carries no payload: write returns an empty DataMessage builder and read
 * returns no matches, so only the group, id and codecs passed to the base class set it apart.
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

public class TTLRemoveMessageClass extends AbstractMessageClass {

    public TTLRemoveMessageClass(IMessageGroup group, int id, PartitionCodec partitionCodec, SportCodecs sportCodecs) {
        super(group, id, partitionCodec, sportCodecs);
    }

    /**
     * Ignores the snapshot, codec, pool and key, so the message body stays empty.
     */
    @Override
    public Sports.DataMessage.Builder write(IndexedSnapshot input, ICodec codec, StringPool pool, Boolean excludeRateId,
            PartitionKey key) throws Exception {
        return Sports.DataMessage.newBuilder();
    }

    /**
     * Always yields an immutable empty list whatever the message holds.
     */
    @Override
    public Collection<IBetMatch> read(Sports.DataMessage pbuf, ICodec codec, List<String> pool,
            PartitionKey partition) {
        return Collections.emptyList();
    }

}
