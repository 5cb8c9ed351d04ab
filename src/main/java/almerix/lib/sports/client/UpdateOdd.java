/*
 * Bundles bet records with a bet-match snapshot as a push delta.
 */
package almerix.lib.sports.client;

import java.util.Collection;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;

public class UpdateOdd<R extends IBetRecord> extends DeltaMsg<R> 
  implements PushDelta<R> {

  /**
   * The snapshot stays typed by IBetMatch, independent of R.
   */
  public UpdateOdd(ISnapshot<? extends IBetMatch> snapshot, Collection<R> odd) {
    super(snapshot, odd);
  }

}
