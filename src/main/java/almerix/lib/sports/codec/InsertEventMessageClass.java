/*
 * Writes and reads the insert message for events. Writing encodes every event of every match in
 * the snapshot for the key's sport with the INSERT action, collecting them into one Events list.
 * Reading hands that list back to the codec's event decoder with the same action and partition.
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
import almerix.lib.sports.protobuf.Sports.BaseEvent;
import almerix.lib.sports.protobuf.Sports.DataMessage;
import almerix.lib.sports.protobuf.Sports.Events;

public class InsertEventMessageClass extends AbstractMessageClass
{
    public InsertEventMessageClass(IMessageGroup group, int id, PartitionCodec partitionCodec, SportCodecs sportCodec)
    {
        super(group, id, partitionCodec, sportCodec);
    }

    @Override
    public Sports.DataMessage.Builder write(IndexedSnapshot input, ICodec codec, StringPool pool, Boolean excludeRateId
            , PartitionKey key) throws Exception
    {
        DataMessage.Builder output = DataMessage.newBuilder();

        Events.Builder events = Events.newBuilder();
        // Only matches of the partition key's sport type are taken from the snapshot.
        for(IBetMatch match : input.matches(key.sportType()))
        {
            for ( IBetEvent event : match.events() )
            {
                BaseEvent pbufEvent = codec.encodeEvent(event, pool, EncodeAction.INSERT, key);
                // A null from the encoder drops that event without any error, and the loop goes on
                // with the rest.
                if ( pbufEvent != null )
                {
                    events.addEvents(pbufEvent);
                }
            }
        }
        // The Events field is set even when no event was added, so an empty snapshot still yields
        // a message with an empty Events field.
        output.setEvents(events);

        return output;
    }

    @Override
    public Collection<IBetMatch> read(DataMessage pbuf, ICodec codec, List<String> pool, PartitionKey partition)
    {
        return codec.decodeEvent(pbuf.getEvents().getEventsList(), pool, EncodeAction.INSERT, partition);
    }
}
