// Stand-in for the feed domain library (almerix.lib.feed): the phase a soccer match is in.
package almerix.lib.feed.soccer;

public enum SoccerSegment {
    PRE_MATCH, FIRST_HALF, HALF_TIME, SECOND_HALF, ENDED
}
