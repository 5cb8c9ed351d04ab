package almerix.lib.sports.dispatch;

import java.util.Collection;
import java.util.function.Consumer;

import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.Outgoing;
import almerix.model.IDataFilter;

/**
 * Instance of this object indicates a filter switch for a set of epds, moving them from the old epg to a new epg.
 * Processing clears the old epg reference of the epds; post processing generates the snapshot of the new epg,
 * dispatches it to the epds, detaches them from the old epg and destroys the old epg.
 */
public class SwitchFilterSnapshotWrapper extends WrapperImpl implements IDispatchableWrapper {
	private IDataFilter oldFilter;
	private IndexedSnapshot fullSnapshot;
	private Collection<IEndPointDispatcher> epds;
	private IEndPointGroup newEPG;
	private EPGCache epgCache;
	private int requestId;

	public SwitchFilterSnapshotWrapper(IEndPointGroup oldEPG, IEndPointGroup newEPG, String stream,
	                                   Collection<IEndPointDispatcher> epds, IDataFilter oldFilter, IndexedSnapshot fullSnapshot, EPGCache epgCache,
	                                   int requestId) {
		super(oldEPG, stream);
		this.fullSnapshot = fullSnapshot;
		this.oldFilter = oldFilter;
		this.epds = epds;
		this.newEPG = newEPG;
		this.epgCache = epgCache;
		this.requestId = requestId;
	}

	@Override
	public Consumer<Void> process() {
		return v -> {
			// Clear the old EPG reference held by each EPD
			for (IEndPointDispatcher epd : epds) {
				epd.setOldEPG(null);
			}

			getEpg().submitForPostProcess(this);
		};
	}

	@Override
	public Consumer<Void> postProcess() {
		return v -> {
			// First generate FS currently in new EPG.
			// Dispatch then switch queues
			Collection<Outgoing> mws = newEPG.generate(this);
			if (mws != null) {
				for (Outgoing mw : mws) {
					if (mw != null) {
						epds.forEach(epd -> epd.submitToDispatchingQueue(mw));
					}
				}
				epds.forEach(epd -> epd.submitEndQueueIndicatorToDispatchingQueue(true));
			}

			newEPG.setInitialized(true);
			epds.forEach(epd -> getEpg().removeEPD(epd));
			epgCache.destroyEPG(getEpg());
		};
	}

	public IDataFilter getOldFilter() {
		return this.oldFilter;
	}

	public IndexedSnapshot getFullSnapshot() {
		return this.fullSnapshot;
	}

	public int getRequestId() {
		return requestId;
	}

}
