package almerix.lib.sports.dispatch;

import java.util.function.Consumer;

public interface IDispatchableWrapper
{
  // process will be performed by the processing worker.
  Consumer<Void> process();
  
  // postprocess is submitted separately for post processing.
  Consumer<Void> postProcess();
}
