/*
 * Drives full snapshot delivery for one end-point dispatcher in two stages. process activates the
 * dispatcher and queues this wrapper for post-processing on its group. postProcess then asks the
 * group to generate outgoing messages from this wrapper, and puts them on the dispatcher's
 * dispatching queue followed by an end-of-queue indicator. Finally it marks the group initialized.
 */
package almerix.lib.sports.dispatch;

import java.util.Collection;
import java.util.function.Consumer;

import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.lib.sports.datastructure.Outgoing;

public class FullSnapshotWrapper extends WrapperImpl implements IDispatchableWrapper
{
  private IEndPointDispatcher epd;
  private IndexedSnapshot fullSnapshot;

  public FullSnapshotWrapper(IEndPointGroup epg, String stream, IEndPointDispatcher epd, IndexedSnapshot fullSnapshot)
  {
    super(epg, stream);
    this.epd = epd;
    this.fullSnapshot = fullSnapshot;
  }

  @Override
  public Consumer<Void> postProcess()
  {
    return ignored -> {
      Collection<Outgoing> mwList = getEpg().generate(this);
      // When generate returns null, nothing is queued and no end indicator is sent, but the group
      // is still marked initialized below.
      if (mwList != null)
      {
        for (Outgoing mw : mwList)
        {
          epd.submitToDispatchingQueue(mw);
        }
        // Submit EndQueue.
        epd.submitEndQueueIndicatorToDispatchingQueue(false);
      }
      getEpg().setInitialized(true);
    };
  }

  @Override
  public Consumer<Void> process()
  {
    return ignored -> {
      // Activate dispatching from EPD, then generate the full snapshot in post processing.
      getEpd().readyToDispatch();
      getEpg().submitForPostProcess(FullSnapshotWrapper.this);
    };
  }

  public IndexedSnapshot getFullSnapshot()
  {
    return fullSnapshot;
  }

  public IEndPointDispatcher getEpd()
  {
    return epd;
  }

  public void setFullSnapshot(IndexedSnapshot fullSnapshot)
  {
    this.fullSnapshot = fullSnapshot;
  }
}
