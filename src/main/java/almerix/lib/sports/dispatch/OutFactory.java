/*
 * Declares factory methods that create end point groups and a command processor tying an encoder
 * and filtering group to one stream.
 */
package almerix.lib.sports.dispatch;

import com.google.inject.name.Named;

import almerix.lib.sports.dispatch.transform.EndPointGroupCommandProcessor;
import almerix.lib.sports.dispatch.transform.FilteringEPG;
import almerix.lib.sports.dispatch.transform.MessageEncoder;

public interface OutFactory
{
  public interface EPGFactory
  {
    /**
     * The names keep the two group creators apart, since both return the same IEndPointGroup type.
     */
    @Named("tepg")
    public IEndPointGroup createTEPG();
    @Named("repg")
    public IEndPointGroup createREPG();
    
    public EndPointGroupCommandProcessor createEPGCP(MessageEncoder encoder, FilteringEPG filteringEpg, String stream);
  }
  
}
