/*
 * Wraps a delta so that processing hands a task to its group. When that task runs, the group
 * generates outgoing messages from this wrapper and routes them to the ready dispatchers on the
 * stream.
 */
package almerix.lib.sports.dispatch;

import java.util.Collection;
import java.util.function.Consumer;

import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.Outgoing;

public class PartialSnapshotWrapper extends WrapperImpl implements IDispatchableWrapper
{
  private DeltaOutgoing delta;

  public PartialSnapshotWrapper(DeltaOutgoing raw, IEndPointGroup epg, String stream)
  {
    super(epg, stream);
    this.delta = raw;
  }

  @Override
  public Consumer<Void> process()
  {
    return ignored ->
    {
      IEndPointGroup epg = getEpg();
      epg.submitForProcessing(v -> {
        Collection<Outgoing> outgoingList = epg.generate(PartialSnapshotWrapper.this);
        Collection<IEndPointDispatcher> epds = epg.getEPDs(getStream());

        for (IEndPointDispatcher epd : epds)
        {
          // Add to appropriate dispatcher queue(s).
          if (epd.isReadyToDispatch())
          {
            // A dispatcher whose old group is this group dispatches the messages directly. One
            // whose new group is this group and that accepts relevant deltas buffers them in its
            // input queue. Any other dispatcher is skipped.
            if (epd.getOldEPG() == epg)
            {
              outgoingList.forEach(out -> epd.submitToDispatchingQueue(out));
            }
            else if (epd.getNewEPG() == epg && epd.isReceivingRelevantDeltaFromNewEPG())
            {
              // Deltas from the new epg only go into the input queue.
              outgoingList.forEach(out -> epd.submitToInputQueue(out));
            }
          }
        }
        return true;
      });
    };
  }

  public DeltaOutgoing getDelta()
  {
    return delta;
  }

  @Override
  public Consumer<Void> postProcess()
  {
    return null;
  }
}
