/*
 * Delta that also records a TTL removal time, stored as given with no check of its range or unit.
 */
package almerix.lib.sports.datastructure;

import almerix.lib.sports.core.Delta;

public class TTLDelta extends Delta {  
	
	private long ttlRemovedTime;
	 
	public TTLDelta(Incoming incoming,
            IndexedSnapshot after, 
            IndexedSnapshot before,
            long ttlRemovedTime) {  
		super(incoming,after,before);
		this.ttlRemovedTime = ttlRemovedTime;
	}
 
	public long getTTLRemovedTime() {
		return ttlRemovedTime;
	}

}
