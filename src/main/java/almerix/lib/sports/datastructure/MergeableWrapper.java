/*
 * Holds a collection of outgoing deltas with the snapshot that goes with them; deltaOut stays null
 * until set, while the snapshot starts as the empty snapshot.
 */
package almerix.lib.sports.datastructure;

import java.util.Collection;

public class MergeableWrapper {
	private Collection<DeltaOutgoing> deltaOut;
	
	private IndexedSnapshot snap = IndexedSnapshotImpl.EMPTY_SNAPSHOT;

	public MergeableWrapper() {
		
	}
	public void setDeltaOut(Collection<DeltaOutgoing> out){
		this.deltaOut = out;
	}
	
	public void setAfter(IndexedSnapshot after){
		this.snap = after;
	}
	
	public Collection<DeltaOutgoing> getDeltaOut(){
		return this.deltaOut;
	}
	
	public IndexedSnapshot getAfter(){
		return this.snap;
	}
}
