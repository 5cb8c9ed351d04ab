package almerix.lib.sports.core;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.sports.datastructure.ConvertedMsg;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.Incoming;
import almerix.lib.sports.datastructure.IndexedSnapshot;

/**
 * This abstraction is similar to that of Outgoing, but it is only for messages of type delta.
 * It contains few additional properties, mainly the state of the snapshot before and after.
 * This is useful whenever the controller wants to see how a particular Delta changed the snapshot state.
 */
public class Delta implements DeltaOutgoing
{

  private ConvertedMsg converted;

  private final Incoming incoming;

  private final IndexedSnapshot after;

  private final IndexedSnapshot before;

  public Delta(Incoming incoming, IndexedSnapshot after, IndexedSnapshot before, ConvertedMsg converted) {

    this.incoming = incoming;
    this.after = after;
    this.before = before;
    this.converted = converted;

  }
  
  public Delta(Incoming incoming, IndexedSnapshot after, IndexedSnapshot before) {
    this(incoming, after, before, ConvertedMsg.ORIGINAL);

  }

  public IMessageClass<?> msgType() {

    return incoming.msgType();

  }

  public IndexedSnapshot after() {

    return after;

  }

  public IndexedSnapshot delta() {

    return incoming.data();

  }

  public IndexedSnapshot before() {

    return before;
  }

  public ConvertedMsg getConverted() {
    return converted;
  }

  public Incoming getIncoming() {
    return incoming;
  }
}
