/*
 * Adds partition-only refresh messages to a JSON message class by wrapping its base handlers with
 * two converters. On send, a DataMessageWrapper is reduced to a RefreshMessage carrying just the
 * string form of each partition key in its delta. On receive, a RefreshMessage is turned back into
 * an IndexedSnapshotImpl with those partitions and an empty data map, so no snapshot data crosses
 * the wire. Anything else passes through unchanged.
 */
package almerix.lib.sports.codec;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.messages.JSonBaseMessageClass;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshMessageClass extends JSonBaseMessageClass<RefreshMessage>
{
    private static Logger log = LoggerFactory.getLogger(RefreshMessageClass.class);

    @Sharable
    private class PreProcessOutHandler extends ChannelOutboundHandlerAdapter
    {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
        {
            Object out = msg;

            // Only the delta's partition keys are sent; key strings go into a Set, so duplicates
            // collapse.
            if ( msg instanceof DataMessageWrapper ) {
                DataMessageWrapper dataMessageWrapper = (DataMessageWrapper) msg;
                IndexedSnapshot ds = dataMessageWrapper.delta();

                out = new RefreshMessage();
                Set<String> parts = ds.getPartitions().stream().map(PartitionKey::toString).collect(Collectors.toSet());
                ((RefreshMessage)out).setPartitionKeys(parts);
            } else {
                // The unexpected object is still written unchanged below; it is only logged here.
                log.warn("UnExpected outgoing type {}", msg);
            }

            ctx.write(out, promise);
        }
    }

    /**
     * Holds no per-channel state, which lets the single instance be placed in every channel's
     * pipeline.
     */
    @Sharable
    private class PostProcessInHandler extends ChannelInboundHandlerAdapter
    {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            Object out = msg;
            if ( msg instanceof RefreshMessage )
            {
                RefreshMessage rf = (RefreshMessage)msg;

                Set<PartitionKey> parts = rf.getPartitionKeys().stream()
                        .map(PartitionKey::fromString)
                        .collect(Collectors.toSet());

                // Keys are rebuilt with PartitionKey.fromString, the counterpart of toString on
                // the sending side; the data map is left empty.
                out = new IndexedSnapshotImpl(new HashMap<>(), parts);
            }
            ctx.fireChannelRead(out);
        }
    }

    /**
     * One instance of each handler per message class, returned for every channel.
     */
    protected PreProcessOutHandler preProcessOutH = new PreProcessOutHandler();
    protected PostProcessInHandler postProcessInH = new PostProcessInHandler();

    public RefreshMessageClass(IMessageGroup group, byte id, ObjectMapper mapper)
    {
        super(group,  RefreshMessage.class, id, mapper);
    }

    @Override
    public List<ChannelHandler> inboundHandlers(Channel c)
    {
        // postProcessInH follows inH because it converts the RefreshMessage objects that inH
        // passes on.
        return Arrays.asList(inH, postProcessInH);
    }

    @Override
    public List<ChannelHandler> outboundHandlers(Channel c)
    {
        // preProcessOutH precedes outH so that outH receives a RefreshMessage rather than the
        // original wrapper.
        return Arrays.asList(preProcessOutH, outH);
    }
}
