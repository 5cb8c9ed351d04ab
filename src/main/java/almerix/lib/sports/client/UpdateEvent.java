/*
 * Bundles bet events with a bet-match snapshot as a push delta.
 */
package almerix.lib.sports.client;

import java.util.Collection;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;

public class UpdateEvent<E extends IBetEvent> extends DeltaMsg<E> 
  implements PushDelta<E> {

  /**
   * The snapshot bound stays IBetMatch whatever E is.
   */
  public UpdateEvent(ISnapshot<? extends IBetMatch> snapshot, Collection<E> event) {
    super(snapshot, event);
    
  }

}
