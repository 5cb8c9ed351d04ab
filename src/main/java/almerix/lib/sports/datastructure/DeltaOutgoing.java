package almerix.lib.sports.datastructure;

/**
 * An interface for outgoing for a delta. <br>
 *
 */
public interface DeltaOutgoing extends Outgoing {

	/** Get snapshot after the delta is applied.
	 * - if user does not need, can return null
	 * @return a snapshot after the applying of delta
	 */
	public IndexedSnapshot after();

	/** Pointer to the real Delta if available.
	 * - if user does not need, can return null
	 */
	public IndexedSnapshot delta();

	/** Get snapshot before the delta is applied.
	 * - if user does not need, can return null
	 * @return snapshot before the applying of delta
	 */
	public IndexedSnapshot before();

}
