// Stand-in for the feed domain library (almerix.lib.feed): a soccer match.
package almerix.lib.feed.soccer;

import almerix.lib.feed.api.twoside.IB2Match;

public interface SoccerMatch extends IB2Match {
    /** Nullable. */
    SoccerGender gender();

    /** Nullable. */
    LeagueType leagueType();
}
