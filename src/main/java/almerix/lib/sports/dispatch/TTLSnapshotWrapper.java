package almerix.lib.sports.dispatch;

import java.util.Collection;
import java.util.function.Consumer;

import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.Outgoing;

/**
 * An instance of this object occurs if socket subscriptions TTL/disconnection occur for said socket. Epds connected
 * within the TTL receive the restore message, epds connected after the TTL time receive the full snapshot instead.
 */
public class TTLSnapshotWrapper extends WrapperImpl implements IDispatchableWrapper {
	private IndexedSnapshot fullSnapshot;
	private IndexedSnapshot restoredSnapshot;
	private long ttlRemovedTime;

	/**
	 * @param fullSnapshot     full snapshot for epd socket after TTL time
	 * @param restoredSnapshot snapshot for restored epd i.e. reconnected within TTL
	 * @param epg              the epg
	 * @param stream           the stream this snapshot applies to
	 * @param ttlRemovedTime   the time at which socket lost connection indicates the duration of TTL
	 */
	public TTLSnapshotWrapper(IndexedSnapshot fullSnapshot,
	                          IndexedSnapshot restoredSnapshot,
	                          IEndPointGroup epg,
	                          String stream,
	                          long ttlRemovedTime) {
		super(epg, stream);
		this.fullSnapshot = fullSnapshot;
		this.restoredSnapshot = restoredSnapshot;
		this.ttlRemovedTime = ttlRemovedTime;
	}

	/**
	 * Enqueues the dispatching work to the EPG processing thread.
	 */
	@Override
	public Consumer<Void> process() {
		return v -> {
			IEndPointGroup epg = getEpg();
			epg.submitForProcessing(x -> {
				Collection<IEndPointDispatcher> epds = epg.getEPDs(getStream());
				Collection<Outgoing> fssDeltas = null;
				Outgoing restoreMsg = getEpg().generate(this, false).iterator().next();
				for (IEndPointDispatcher epd : epds) {
					if (!epd.isReadyToDispatch()) {
						continue;
					}

					long connectedTime = epg.getEpdConnectedTime(epd);
					if (connectedTime > ttlRemovedTime) {
						if (fssDeltas == null) {
							fssDeltas = getEpg().generate(this, true);
						}

						for (Outgoing mw : fssDeltas) {
							submitToEpd(epd, mw);
						}
					} else {
						submitToEpd(epd, restoreMsg);
					}
				}
				return true;
			});
		};
	}

	private void submitToEpd(IEndPointDispatcher epd, Outgoing outgoing) {
		if (epd.getOldEPG() == getEpg()) {
			epd.submitToDispatchingQueue(outgoing);
		} else if (epd.isReceivingRelevantDeltaFromNewEPG()) {
			epd.submitToInputQueue(outgoing);
		}
	}

	public IndexedSnapshot getFullSnapshot() {
		return fullSnapshot;
	}

	public IndexedSnapshot getRestoredSnapshot() {
		return this.restoredSnapshot;
	}

	@Override
	public Consumer<Void> postProcess() {
		return null;
	}
}
