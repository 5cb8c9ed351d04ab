/*
 * Declares how end-point dispatchers are registered with a filter, deregistered, and switched to a
 * new filter request, either one at a time or as a collection.
 */
package almerix.lib.sports.dispatch;

import java.util.Collection;

import almerix.lib.sports.codec.FilterRequest;
import almerix.model.IDataFilter;

public interface IEndPointGroupManager
{
  void registerEPD(IEndPointDispatcher epd, IDataFilter filter);

  void deregisterEPD(IEndPointDispatcher epd);

  void switchFilter(IEndPointDispatcher epd, FilterRequest filterRequest);

  void switchFilter(Collection<IEndPointDispatcher> epds, FilterRequest filterRequest);

}
