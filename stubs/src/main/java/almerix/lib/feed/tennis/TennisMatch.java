// Stand-in for the feed domain library (almerix.lib.feed): a tennis match.
package almerix.lib.feed.tennis;

import almerix.lib.feed.api.twoside.IB2Match;

public interface TennisMatch extends IB2Match {
    /** Nullable. */
    TennisGender gender();
}
