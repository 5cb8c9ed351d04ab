// Stand-in for the feed domain library (almerix.lib.feed): a basketball match.
package almerix.lib.feed.basketball;

import almerix.lib.feed.api.twoside.IB2Match;

public interface BasketballMatch extends IB2Match {
    /** Nullable. */
    BasketballGender gender();
}
