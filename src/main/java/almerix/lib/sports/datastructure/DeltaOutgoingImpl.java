package almerix.lib.sports.datastructure;

import almerix.lib.delivery.api.messages.IMessageClass;

public class DeltaOutgoingImpl extends OutgoingImpl implements DeltaOutgoing {

	
	private final IndexedSnapshot after;
	private final IndexedSnapshot before;
	private final IndexedSnapshot delta;
	
	public DeltaOutgoingImpl(IMessageClass<?> msgType, IndexedSnapshot after, IndexedSnapshot before, IndexedSnapshot delta) {
		super(msgType);
		this.after = after;
		this.before = before;
		this.delta = delta;
	}
	
	
	public DeltaOutgoingImpl(IMessageClass<?> msgType, IndexedSnapshot delta) {
		this(msgType, null, null, delta);
	}
	
	@Override
	public IMessageClass<?> msgType() {
		return msgType;
	}
	/**
	 * @return a snapshot after the applying of delta
	 */
	@Override
	public IndexedSnapshot after() {
		return after;
	}
	/**
	 * @return Pointer to the real Delta if available.
	 */
	@Override
	public IndexedSnapshot delta() {
		return delta;
	}

	/** 
	 * @return snapshot before the applying of delta
	 */
	
	@Override
	public IndexedSnapshot before() {
		return before;
	}


}
