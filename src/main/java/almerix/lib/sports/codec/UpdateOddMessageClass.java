/*
 * Builds an update message from the odds records of the key's source, walking every event of every
 * match of the key's sport type, each record encoded by the given codec; reading hands the odds
 * back to the codec's decodeRecord. Both directions pass EncodeAction.UPDATE, and excludeRateId is
 * forwarded to every record encode.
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

public class UpdateOddMessageClass extends AbstractMessageClass {
    public UpdateOddMessageClass(IMessageGroup group, int id, PartitionCodec partitionCodec, SportCodecs sportCodec) {
        super(group, id, partitionCodec, sportCodec);
    }

    @Override
    public Sports.DataMessage.Builder write(
            IndexedSnapshot input, ICodec codec, StringPool pool, Boolean excludeRateId, PartitionKey key)
            throws Exception {
        Sports.DataMessage.Builder output = Sports.DataMessage.newBuilder();
        Sports.Odds.Builder odds = Sports.Odds.newBuilder();
        for (IBetMatch match : input.matches(key.sportType())) {
            for (IBetEvent event : match.events()) {
                // Only records from the key's source are taken, so one message holds odds of a
                // single source.
                for (IBetRecord rec : event.getRecords(key.source())) {
                    Sports.BaseRecord pbufOdd = codec.encodeRecord(rec, pool, EncodeAction.UPDATE, excludeRateId, key);
                    // Null means the codec rejected the record for this sport or partition, so it
                    // is skipped and the odds list may end up empty.
                    if (pbufOdd != null) {
                        odds.addOdds(pbufOdd);
                    }
                }
            }
        }
        output.setOdds(odds);
        return output;
    }

    @Override
    public Collection<IBetMatch> read(Sports.DataMessage pbuf, ICodec codec, List<String> pool, PartitionKey partition) {
        return codec.decodeRecord(pbuf.getOdds().getOddsList(), pool, EncodeAction.UPDATE, partition);
    }
}
