/*
 * Five labels for an outgoing message, returned by Outgoing.getConverted.
 */
package almerix.lib.sports.datastructure;

public enum ConvertedMsg {
	
	INSERT_EVENT_TO_UPDATE,
	DELETE_EVENT_TO_UPDATE,
	INSERT_MATCH_SUPPRESS,
	DELETE_MATCH_SUPPRESS,
	ORIGINAL

}
