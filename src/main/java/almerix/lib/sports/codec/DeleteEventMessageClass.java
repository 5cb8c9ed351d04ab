/*
 * Builds and reads delete messages for events. write walks every match of the partition's sport
 * type in a snapshot and encodes each of its events with the DELETE action. It collects them into
 * the Events part of a data message. read hands that Events list back to the codec to decode as
 * deletions.
 */
package almerix.lib.sports.codec;

import java.util.Collection;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.protobuf.Sports;

public class DeleteEventMessageClass extends AbstractMessageClass {

  public DeleteEventMessageClass(IMessageGroup group, int id, PartitionCodec partitionCodec, SportCodecs sportCodec) {
    super(group, id, partitionCodec, sportCodec);
  }

  @Override
  public Sports.DataMessage.Builder write(IndexedSnapshot input, ICodec codec, StringPool pool, Boolean excludeRateId, PartitionKey pKey) throws Exception {
    Sports.DataMessage.Builder output = Sports.DataMessage.newBuilder();

    Sports.Events.Builder events = Sports.Events.newBuilder();
    for (IBetMatch match : input.matches(pKey.sportType())) {
      for (IBetEvent event : match.events()) {

        // The codec may return null for an event; such events are skipped rather than added.
        final Sports.BaseEvent pbufEvent = codec.encodeEvent(event, pool, EncodeAction.DELETE, pKey);
        if (pbufEvent != null) {
          events.addEvents(pbufEvent);
        }
      }
    }

    // The Events part is set even when no event was encoded, so the message then carries an empty
    // list.
    output.setEvents(events);

    return output;
  }

  @Override
  public Collection<IBetMatch> read(Sports.DataMessage pbuf, ICodec codec, List<String> pool, PartitionKey partition) {

    return codec.decodeEvent(pbuf.getEvents().getEventsList(), pool, EncodeAction.DELETE, partition);
  }
}
