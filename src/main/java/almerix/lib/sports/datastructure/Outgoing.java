/*
 * Outgoing message: its delivery message class and its ConvertedMsg label.
 */
package almerix.lib.sports.datastructure;

import almerix.lib.delivery.api.messages.IMessageClass;

public interface Outgoing {
	
	public IMessageClass<?> msgType();

	public ConvertedMsg getConverted();
}
