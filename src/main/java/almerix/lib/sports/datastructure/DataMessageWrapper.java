package almerix.lib.sports.datastructure;

import java.util.ArrayList;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.sports.codec.AbstractMessageClass;
import almerix.lib.sports.protobuf.Sports.DataMessage;

/**
 * Wrapper class of DataMessage protobuf. <br>
 * The serialization is done only once and cached. <br>
 * Message can be obtained in two formats (with or without Id).
 */
public class DataMessageWrapper implements DeltaOutgoing {

	/** may hold multiple messages. */
	private List<DataMessage> dataMessage = new ArrayList<DataMessage>();

	private IMessageClass<?> msgType;
	
	private Boolean checkId = false;
	

	/** Pointer to the original outgoing message. Can be null. */
	private Outgoing outgoingMsg;
	
	// added snapshots
	private IndexedSnapshot before;
	private IndexedSnapshot delta;
	private IndexedSnapshot after;

	// the serialized msg with MsgId and without MsgId
	private DataMessage serializedwithId = null;
	private DataMessage serializedwithoutId = null;
	// the snapshot to be serialized
	private AbstractMessageClass.WritableIndexedSnapshot snap = null;
	/**
	 * constructor from an already built DataMessage
	 */
	public DataMessageWrapper(DataMessage msg, IMessageClass<?> msgClass,IndexedSnapshot before, IndexedSnapshot delta, IndexedSnapshot after) {
		msgType = msgClass;
		// Replaces the initial list so it holds exactly this one message.
		dataMessage = new ArrayList<DataMessage>();
		dataMessage.add(msg);
		checkId = false;
		this.before = before;
		this.delta = delta;
		this.after = after;
	}

	public DataMessageWrapper(Outgoing out, IMessageClass<?> msgClass) {
		outgoingMsg = out;
		msgType = msgClass;
		// Snapshots are taken only from delta outgoings; for any other outgoing, before, delta and
		// after stay null.
		if(out instanceof DeltaOutgoing) {
			DeltaOutgoing deltaOut = (DeltaOutgoing)out;
			this.before = deltaOut.before();
			this.delta = deltaOut.delta();
			this.after = deltaOut.after();
		}

	}
	public DataMessageWrapper(AbstractMessageClass.WritableIndexedSnapshot snapshot, IMessageClass<?> msgType,IndexedSnapshot before, IndexedSnapshot delta, IndexedSnapshot after){
		this.msgType = msgType;
		this.before = before;
		this.after = after;
		this.delta = delta;
		this.snap = snapshot;
	}
	
	
	/**
	 * Serialized on first call and cached; a null result from write is not cached, so write runs
	 * again on the next call.
	 */
	public DataMessage getSerializedwithId() throws Exception {
		
		if(serializedwithId == null) {
			// Throws ClassCastException unless msgType is an AbstractMessageClass.
			AbstractMessageClass msg = (AbstractMessageClass) this.msgType;
			serializedwithId = msg.write(snap, false);
		}
		return serializedwithId;
	}

	public DataMessage getSerializedwithoutId() throws Exception {
		// Cached separately from the with-Id form, so each form is written at most once while its
		// result is non-null.
		if(serializedwithoutId == null){
			AbstractMessageClass msg = (AbstractMessageClass) this.msgType;
			serializedwithoutId = msg.write(snap, true);
			
		}
		return serializedwithoutId;
	}


	public void addDataMessage(DataMessage m){
		dataMessage.add(m);
	}


	public Outgoing getOutgoingMsg() {
		return outgoingMsg;
	}


	/**
	 * Returns the live list, so changes made by callers affect this wrapper.
	 */
	public List<DataMessage> getDataMessage() {
		return dataMessage;
	}

	public void setCheckId(){
		checkId = true; 
	}
	
	public boolean getCheckId(){
		return checkId;
	}

	@Override
	public IMessageClass<?> msgType() {
		
		return msgType;
	}

	/**
	 * Always returns null here, unlike OutgoingImpl, which reports ORIGINAL.
	 */
	@Override
	public ConvertedMsg getConverted() {
	
		return null;
	}

	@Override
	public IndexedSnapshot after() {
	
		return after;
	}

	@Override
	public IndexedSnapshot delta() {
		
		return delta;
	}

	@Override
	public IndexedSnapshot before() {
	
		return before;
	}


}
