package almerix.lib.sports.dispatch;

import java.util.Collection;
import java.util.function.Consumer;

public class RelevantDeltaWrapper extends WrapperImpl implements IDispatchableWrapper
{
  private Collection<IEndPointDispatcher> epds;

  public RelevantDeltaWrapper(IEndPointGroup epg, String stream, Collection<IEndPointDispatcher> epds)
  {
    super(epg, stream);
    this.epds = epds;
  }

  @Override
  public Consumer<Void> process()
  {
    return ignored -> {
      getEpg().submitForProcessing(v -> {
        for(IEndPointDispatcher epd : epds)
        {
          // Flag that all future updates coming from this epd's new epg should be
          // passed on to epd.
          epd.setReceivingRelevantDeltaFromNewEPG(true);
          
          if(epd.hasDispatchedSwitchFilterDeltas())
          {
            // Switch filter deltas are already dispatched, so the switch is over.
            epd.setSwitchingFilters(false);
          }
        }
        
        return true;
      });
    };
  }

  @Override
  public Consumer<Void> postProcess()
  {
    return null;
  }
}
