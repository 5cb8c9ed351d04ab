package almerix.lib.sports.datastructure;

import almerix.lib.delivery.api.messages.IMessageClass;

/** 
 * Represents the content of an incoming message<br>
 * 
 * Encapsulates incoming snapshot data independent of the real snapshot type
 *
 */
public class Incoming {

	private ConvertedMsg converted;
	
	private final IMessageClass<?> msgType;

	private final String stream;

	private final IndexedSnapshot data;
	
	public Incoming(IMessageClass<?> snapshotType, String streamName, IndexedSnapshot data, ConvertedMsg converted){
		this.msgType  = snapshotType;
		this.stream = streamName;
		this.data = data;
		this.converted = converted;
	}
	public Incoming(IMessageClass<?> snapshotType, String streamName, IndexedSnapshot data) {
		this(snapshotType, streamName, data, ConvertedMsg.ORIGINAL);
	}
	
	public IMessageClass<?> msgType() {
		return msgType;
	}

	public String stream() {
		return stream;
	}

	/** 
	 * @return the snapshot data of this message
	 */
	
	public IndexedSnapshot data() {
		return data;
	}

	public ConvertedMsg getConverted() {
		return converted;
	}
}
