/*
 * Splits a delta message into one DataMessageWrapper for each partition of its delta snapshot when
 * the group resolves the message type to an AbstractMessageClass; otherwise it wraps the whole
 * message once. Each per-partition wrapper carries a WritableIndexedSnapshot built from that
 * partition key and the delta, plus the message's before, delta and after snapshots. Insert and
 * update odd messages keep the snapshot unwritten and get a check id, while every other type is
 * serialized through the message class first.
 */
package almerix.lib.sports.dispatch.transform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.codec.AbstractMessageClass;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.Outgoing;

/**
 * Relayer logic: one wrapper per partition of the delta
 */
public class RelayerMessageEncoderImpl implements MessageEncoder {

    @Override
    public Collection<DataMessageWrapper> encode(
            Outgoing outgoing, SportsFeedMessageGroup grp) throws Exception {
        List<DataMessageWrapper> msg = new ArrayList<DataMessageWrapper>();
        // The class is looked up by the type's id in the group, and the instanceof test below
        // chooses between per-partition output and a single wrapper.
        IMessageClass<?> msgClass = grp.classById(outgoing.msgType().id());
        if (msgClass instanceof AbstractMessageClass) {
            AbstractMessageClass abstractMessageClass = (AbstractMessageClass) msgClass;
            // In this branch outgoing must be a DeltaOutgoing or the cast throws
            // ClassCastException; a delta with no partitions gives an empty list.
            IndexedSnapshot delta = ((DeltaOutgoing)outgoing).delta();
            for (PartitionKey key : delta.getPartitions()) {
                AbstractMessageClass.WritableIndexedSnapshot snapshot = new 
                        AbstractMessageClass.WritableIndexedSnapshot(key, delta);
                DataMessageWrapper wrapper = null;
                // Compared by reference with the group's constants, so only these exact instances
                // take the unwritten path with a check id.
                if (outgoing.msgType() == grp.DATA_INSERT_ODD
                        || outgoing.msgType() == grp.DATA_UPDATE_ODD) {
                    wrapper = new DataMessageWrapper(snapshot, 
                                outgoing.msgType(),
                                ((DeltaOutgoing) outgoing).before(),((DeltaOutgoing)outgoing).delta(),
                                ((DeltaOutgoing) outgoing).after());
                    wrapper.setCheckId();
                } else { 
                     wrapper = new DataMessageWrapper(
                             abstractMessageClass.write(snapshot,false), 
                                outgoing.msgType(), 
                                ((DeltaOutgoing)outgoing).before(),((DeltaOutgoing)outgoing).delta(),
                                ((DeltaOutgoing)outgoing).after());
                }
                msg.add(wrapper);
            }
            return msg;
        } else {
            // One wrapper for the whole message, with no partition split and no delta cast.
            msg.add(new DataMessageWrapper(outgoing, outgoing.msgType()));
            return msg;
        }
    }
}
