/*
 * Factory that builds an endpoint dispatcher for one endpoint and stream name.
 */
package almerix.lib.sports.dispatch.network;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.sports.dispatch.IEndPointDispatcher;

public interface DistributedDispatcherFactory {

	IEndPointDispatcher createEPD(IEndPoint endpoint, String streamName);
}
