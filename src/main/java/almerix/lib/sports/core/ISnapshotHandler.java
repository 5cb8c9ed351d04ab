package almerix.lib.sports.core;

import almerix.lib.sports.datastructure.Outgoing;

/**
 * Callback to process subscriberManager beahviour as specified by subscriberManager.process or some # logging # noop
 */

public interface ISnapshotHandler
{

  public void process(String streamName, Outgoing outGoing);

}
