/*
 * Carries a filter change for a stream's endpoint dispatchers through two stages. process() moves
 * each dispatcher's input queue to its idle queue, then hands this wrapper to the group for
 * post-processing. postProcess() asks the group to generate outgoing messages from this wrapper
 * and queues them on every dispatcher of the stream. The old filter and full snapshot are held for
 * the group's generate call to read.
 */
package almerix.lib.sports.dispatch;

import java.util.Collection;
import java.util.function.Consumer;

import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.model.IDataFilter;

/**
 * Instance of this object indicates that the filter was changed for particular epds.
 */
public class UpdateFilterSnapshotWrapper extends WrapperImpl implements IDispatchableWrapper {
	private IDataFilter oldFilter;
	private IndexedSnapshot fullSnapshot;

	public UpdateFilterSnapshotWrapper(IEndPointGroup epg,
	                                   String stream,
	                                   IDataFilter oldFilter,
	                                   IndexedSnapshot fullSnapshot) {
		super(epg, stream);
		this.oldFilter = oldFilter;
		this.fullSnapshot = fullSnapshot;
	}

	public IDataFilter getOldFilter() {
		return oldFilter;
	}

	@Override
	public Consumer<Void> process() {
		return v -> {
			Collection<IEndPointDispatcher> epds = getEpg().getEPDs(getStream());
			for (IEndPointDispatcher epd : epds) {
				epd.switchInputQueueToIdleQueue();
			}
			getEpg().submitForPostProcess(this);
		};
	}

	@Override
	public Consumer<Void> postProcess() {
		return v -> {
			Collection<Outgoing> mws = getEpg().generate(this);
			// A null result from generate sends nothing, not even the end-of-queue marker.
			if (mws != null) {
				Collection<IEndPointDispatcher> epds = getEpg().getEPDs(getStream());
				for (IEndPointDispatcher epd : epds) {
					for (Outgoing mw : mws) {
						// Null entries are skipped, but each dispatcher still gets one end marker
						// after the batch.
						if (mw != null) {
							epd.submitToDispatchingQueue(mw);
						}
					}
					epd.submitEndQueueIndicatorToDispatchingQueue(true);
				}
			}
		};
	}

	public IndexedSnapshot getFullSnapshot() {
		return fullSnapshot;
	}

}
