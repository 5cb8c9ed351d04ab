/*
 * Converts between IndexedSnapshot objects and protobuf Sports.DataMessage frames on a Netty
 * pipeline, while subclasses supply the message body encoding and decoding for their kind of
 * message. Inbound, ProtobufDecoder parses bytes into a DataMessage, and Decoder turns it into a
 * snapshot keyed by one sport and one partition. Outbound, Encoder hands a DataMessage to
 * ProtobufEncoder for serialization. Strings travel once, in the message's string pool, and body
 * fields refer to them by index; the per-sport ICodec comes from SportCodecs.
 */
package almerix.lib.sports.codec;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.messages.BaseMessageClass;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.IndexedSnapshotImpl;
import almerix.lib.sports.protobuf.Sports;
import almerix.lib.sports.util.PbufToApiConverter;
import almerix.lib.sports.util.SportsFeedChannelUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The handler lists are built once in the constructor and the same lists are returned for every
 * channel, which is why both inner handler classes are marked Sharable.
 */
public abstract class AbstractMessageClass extends BaseMessageClass<IndexedSnapshot> {
    private static Logger log = LoggerFactory.getLogger(AbstractMessageClass.class);

    private final List<ChannelHandler> decoders;
	private final List<ChannelHandler> encoders;
    private final SportCodecs sportCodecs;
    private final PartitionCodec partitionCodec;
    
    @ChannelHandler.Sharable
    private class Encoder extends ChannelOutboundHandlerAdapter {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        	DataMessageWrapper msgWrapper = (DataMessageWrapper) msg;
        	
        	// Because && binds tighter than ||, this reads as (list non-null and non-empty) or
        	// checkId, so a wrapper with checkId set takes this path even when its list is null.
        	if(msgWrapper.getDataMessage() != null && msgWrapper.getDataMessage().size()!=0 || msgWrapper.getCheckId()) {
	        	
	        	Sports.DataMessage dataMsg;
	
	        	if(msgWrapper.getCheckId()) {
	        		
	        		// The channel's rate-id exclusion flag picks one of the wrapper's two prebuilt
	        		// variants, so one wrapper can be sent to channels with different settings.
	        		if(SportsFeedChannelUtil.getRateIdExclusionStatus(ctx.channel()))  {
	        			dataMsg = msgWrapper.getSerializedwithoutId();
	        		} else {
	        			dataMsg = msgWrapper.getSerializedwithId();
	        		}
	        	}
	
	        	else {
	        		// Only the first DataMessage in the list is written; any further elements are
	        		// not sent.
	        		dataMsg = msgWrapper.getDataMessage().get(0);
	        	}
        		
        		ctx.write(dataMsg, promise);
        		
        	} else {
            	ctx.write(AbstractMessageClass.this.write((WritableIndexedSnapshot) msg, SportsFeedChannelUtil.getRateIdExclusionStatus(ctx.channel())), promise);
        	}
        }
    }

    @ChannelHandler.Sharable
    private class Decoder extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        	// msg is the DataMessage produced by ProtobufDecoder, which sits before this handler
        	// in the decoders list.
        	IndexedSnapshot output = read(msg, ctx.channel());
            ctx.fireChannelRead(output);
        }
    }
    

    public AbstractMessageClass(IMessageGroup group, int id, PartitionCodec partitionCodec, SportCodecs sportCodecs) {
        super(IndexedSnapshot.class, group, (byte) id);
        this.sportCodecs = sportCodecs;
        this.partitionCodec = partitionCodec;

        this.decoders = new ArrayList<>(Arrays.asList(new ChannelInboundHandlerAdapter[] { new ProtobufDecoder(
                Sports.DataMessage.getDefaultInstance()), new Decoder() }));
		this.encoders  = new ArrayList<>(Arrays.asList(new ChannelOutboundHandlerAdapter[] { new Encoder(),
                new ProtobufEncoder() }));

    }

	public abstract Sports.DataMessage.Builder write(IndexedSnapshot data, ICodec codec, StringPool pool,Boolean excludeRateId, PartitionKey key) throws Exception;

	/**
	 * Builds the body with the codec chosen by the key's sport, then encodes the partition key
	 * into the same pool. The pool is attached only after both steps so that it contains the
	 * indices used by the body and by the feed key.
	 */
	public Sports.DataMessage write(WritableIndexedSnapshot input,boolean excludeRateId) throws Exception {
		StringPool pool = Util.createStringPool();
		SportType sport = input.key.sportType();
		ICodec codec = getCodecOf(sport);
		Sports.DataMessage.Builder output = write(input.data, codec, pool, excludeRateId, input.key);

		Sports.PartitionKey partition = getPartitionCodec().encode(input.key, pool);

		output.addAllStringPool(pool.getAll());
		output.setFeedKey(partition);
		return output.build();

	}
    
    public abstract Collection<IBetMatch> read(Sports.DataMessage input, ICodec codec, List<String> pool, PartitionKey partition)
    ;

    /**
     * The sport comes from the message's feed key, and that sport picks the codec. If the sport
     * has no codec, the result is an empty snapshot. Otherwise the snapshot maps that single sport
     * to the decoded matches and lists the single decoded partition.
     */
    public IndexedSnapshot read(Object pbuf, Channel ch) {
    	Sports.DataMessage input = (Sports.DataMessage) pbuf;
    	List<String> pool = input.getStringPoolList();
        Sports.PartitionKey pBufKey = input.getFeedKey();
        SportType sport = PbufToApiConverter.asSportType(pBufKey.getSport());
        ICodec codec = getCodecOf(sport);
        
        //valid sport type, but no codec registered for it
        if (codec == null) {
        	log.error("Cannot find codec for sport {}", sport);
        	return new IndexedSnapshotImpl(Collections.<SportType, Collection<IBetMatch>>emptyMap(), Collections.emptyMap());
        }
        
        PartitionKey partition = getPartitionCodec().decode(pBufKey, pool);

        Collection<IBetMatch> matches = read(input, codec, pool, partition);
        Map<SportType, Collection<IBetMatch>> sportDelta = new HashMap<>();
        sportDelta.put(sport, matches);

        List<PartitionKey> part = Arrays.asList(partition);

        return new IndexedSnapshotImpl(sportDelta, part);
    }
    
    @Override
    public List<ChannelHandler> inboundHandlers(Channel c) {
        return decoders;
    }

    @Override
    public List<ChannelHandler> outboundHandlers(Channel c) {
        return encoders;
    }
    
    PartitionCodec getPartitionCodec() {
        return this.partitionCodec;
    };

    ICodec getCodecOf(SportType sport) {
        return sportCodecs.get(sport);
    }

    /**
     * Pairs a snapshot with the partition key whose sport selects the codec and which is written
     * as the message's feed key.
     */
    public static class WritableIndexedSnapshot {
        private final PartitionKey key;
        private final IndexedSnapshot data;

        public WritableIndexedSnapshot(PartitionKey key, IndexedSnapshot data) {
            this.key = key;
            this.data = data;
        }

        public PartitionKey getKey() {
            return key;
        }

        public IndexedSnapshot getData() {
            return data;
        }
    }
}
