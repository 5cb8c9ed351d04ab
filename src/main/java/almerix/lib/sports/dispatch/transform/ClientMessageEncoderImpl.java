/*
 * Encodes an outgoing client message as a one-element list whose wrapper holds the message and its
 * own message type; the message group argument is not used.
 */
package almerix.lib.sports.dispatch.transform;

import java.util.Arrays;
import java.util.Collection;

import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.Outgoing;

public class ClientMessageEncoderImpl implements MessageEncoder{

	@Override
	public Collection<DataMessageWrapper> encode(Outgoing outgoing, SportsFeedMessageGroup grp) throws Exception {
		return Arrays.asList(new DataMessageWrapper(outgoing, outgoing.msgType())); 
	}

}
