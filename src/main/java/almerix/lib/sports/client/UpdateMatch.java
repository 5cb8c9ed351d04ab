/*
 * Bundles bet matches with a bet-match snapshot as a push delta.
 */
package almerix.lib.sports.client;

import java.util.Collection;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;

public class UpdateMatch<M extends IBetMatch> extends DeltaMsg<M> 
  implements PushDelta<M>{

  /**
   * Both arguments pass to DeltaMsg unchanged.
   */
  public UpdateMatch(ISnapshot<? extends IBetMatch> snapshot, Collection<M> match) {
    super(snapshot, match);
  }

}
