/*
 * Builds and reads delete messages for whole matches. write encodes every match of the partition's
 * sport type with the DELETE action into the Matches part of a data message. read passes that list
 * back to the codec to decode as deletions.
 */
package almerix.lib.sports.codec;

import java.util.Collection;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.protobuf.Sports;

public class DeleteMatchMessageClass extends AbstractMessageClass {

  public DeleteMatchMessageClass(IMessageGroup group, int id, PartitionCodec partitionCodec, SportCodecs sportCodec) {
    super(group, id, partitionCodec, sportCodec);
  }

  @Override
  public Sports.DataMessage.Builder write(IndexedSnapshot input, ICodec codec, StringPool pool, Boolean excludeRateId, PartitionKey key) throws Exception {
    Sports.DataMessage.Builder output = Sports.DataMessage.newBuilder();

    Sports.Matches.Builder matches = Sports.Matches.newBuilder();
    for (IBetMatch match : input.matches(key.sportType())) {

      // A null result from the codec means the match is left out of the message.
      Sports.BaseMatch pbufMatch = codec.encodeMatch(match, pool, EncodeAction.DELETE, key);
      if (pbufMatch != null) {
        matches.addMatches(pbufMatch);
      }
    }
    // The Matches part is set even when empty, so a snapshot with no matches still yields a
    // message.
    output.setMatches(matches);

    return output;
  }

  @Override
  public Collection<IBetMatch> read(Sports.DataMessage pbuf, ICodec codec, List<String> pool, PartitionKey partition) {

    // Only the Matches part is read here; other parts of the data message are not looked at.
    return codec.decodeMatch(pbuf.getMatches().getMatchesList(), pool, EncodeAction.DELETE, partition);
  }
}
