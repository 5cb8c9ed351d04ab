/*
 * Wraps one indicator message so that processing pushes it to ready dispatchers, targeting either
 * an explicit dispatcher collection or the group's dispatchers for this stream.
 */
package almerix.lib.sports.dispatch;

import java.util.Collection;
import java.util.function.Consumer;

import almerix.lib.sports.datastructure.Outgoing;

/**
 * This wrapper is only in charge
 * of submitting an indicator message
 * to the dispatchers of the wrapper's EPG.
 */
public class IndicatorWrapper extends WrapperImpl implements IDispatchableWrapper
{
  private Outgoing outgoing;
  private Collection<IEndPointDispatcher> epds;

  public IndicatorWrapper(Outgoing outgoing, IEndPointGroup epg, String stream)
  {
    this(outgoing, epg, stream, null);
  }

  public IndicatorWrapper(Outgoing outgoing, IEndPointGroup epg, String stream, Collection<IEndPointDispatcher> epds)
  {
    super(epg, stream);
    this.outgoing = outgoing;
    this.epds = epds;
  }

  @Override
  public Consumer<Void> process()
  {
    return ignored -> {
      // A null collection, which the three-argument constructor passes, means the targets are
      // looked up from the group when the consumer runs rather than being fixed at construction.
      if (this.epds == null)
      {
        Collection<IEndPointDispatcher> epds = getEpg().getEPDs(getStream());
        submitToEpds(epds, outgoing);
      } else
      {
        submitToEpds(this.epds, outgoing);
      }
    };
  }

  private void submitToEpds(Collection<IEndPointDispatcher> epds, Outgoing outgoing)
  {
    // Dispatchers that are not ready are skipped. Those whose old group is this group get the
    // message for dispatch. Any other ready dispatcher only gets it in its input queue, and only
    // while it accepts relevant deltas from its new group.
    for (IEndPointDispatcher epd : epds)
    {
      // Add to appropriate dispatcher queue.
      if (epd.isReadyToDispatch())
      {
        if (epd.getOldEPG() == getEpg())
        {
          epd.submitToDispatchingQueue(outgoing);
        }
        else
        {
          if (epd.isReceivingRelevantDeltaFromNewEPG())
          {
            epd.submitToInputQueue(outgoing);
          }
        }
      }
    }
  }

  public Outgoing getDelta()
  {
    return outgoing;
  }

  @Override
  public Consumer<Void> postProcess()
  {
    return null;
  }
}
