/*
 * Contract for turning one Outgoing message into the encoded wrappers sent for a given message
 * group.
 */
package almerix.lib.sports.dispatch.transform;

import java.util.Collection;

import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DataMessageWrapper;
import almerix.lib.sports.datastructure.Outgoing;

public interface MessageEncoder {
    Collection<DataMessageWrapper> encode( Outgoing outgoing, SportsFeedMessageGroup grp ) throws Exception;
}
