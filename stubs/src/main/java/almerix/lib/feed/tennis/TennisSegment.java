// Stand-in for the feed domain library (almerix.lib.feed): the phase a tennis match is in.
package almerix.lib.feed.tennis;

public enum TennisSegment {
    PRE_MATCH, IN_PLAY, ENDED
}
