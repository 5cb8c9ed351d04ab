/*
 * Groups the snapshots that were removed, kept and restored with the time of the removal. Callers
 * fill it through its setters and clear it with reset.
 */
package almerix.lib.sports.datastructure;

/**
 * Holds the removed, remaining and restored snapshots together with the TTL removal time.
 *
 */
public class TTLWrapper {
	private IndexedSnapshot removedSs;
	
	private IndexedSnapshot remainingSs; 
	
	private IndexedSnapshot restoredSs;
	
	private long ttlRemovedTime;
	
	/**
	 * Until reset is first called, all three snapshots are null and the time is zero. Reset puts
	 * the shared EMPTY_SNAPSHOT in every slot instead of null.
	 */
	public void reset()
	{
		removedSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;
		remainingSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT; 
		restoredSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;
		ttlRemovedTime = 0; 
	}
	
	public long getTtlRemovedTime(){
		return ttlRemovedTime;
	}
	
	public void setTtlRemovedTime(long ttlRemovedTime)
	{
		this.ttlRemovedTime = ttlRemovedTime;
	}
	
	public void setRemovedSs(IndexedSnapshot remove){
		this.removedSs = remove;
	} 
	
	public IndexedSnapshot getRemovedSs(){
		return this.removedSs;
	}
	 
	public void setRemainingSs(IndexedSnapshot remain){
		this.remainingSs = remain;
	}
	
	public IndexedSnapshot getRemainingSs(){
		return this.remainingSs;
	}
	
	public IndexedSnapshot getRestoredSs(){
		return this.restoredSs;
	}
	
	public void setRestoredSs(IndexedSnapshot restore){
		this.restoredSs = restore;
	}
}
