// Stand-in for the feed domain library (almerix.lib.feed): the kind of competition a soccer match belongs to.
package almerix.lib.feed.soccer;

public enum LeagueType {
    LEAGUE, CUP, FRIENDLY
}
