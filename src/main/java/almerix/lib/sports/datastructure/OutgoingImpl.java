/*
 * Carries an outgoing message's type and an optional payload object, and reports every instance as
 * ORIGINAL through getConverted.
 */
package almerix.lib.sports.datastructure;

import almerix.lib.delivery.api.messages.IMessageClass;

public class OutgoingImpl implements Outgoing {

	
	protected final IMessageClass<?> msgType;

	private final Object msg;
	
	public OutgoingImpl(IMessageClass<?> msgType) {
		
		// Gives each instance its own new payload object, so msg() is not null after this
		// constructor.
		this(msgType, new Object());
	}
	public OutgoingImpl(IMessageClass<?> msgType, Object msg) {
		this.msgType = msgType;
		this.msg = msg;
	}
	
	@Override
	public IMessageClass<?> msgType() {
		return msgType;
	
	}
	public Object msg() {
		return msg;
	}
	@Override
	public ConvertedMsg getConverted() {
		
		return ConvertedMsg.ORIGINAL;
	}

}
