// Stand-in for the feed domain library (almerix.lib.feed): the phase a basketball match is in.
package almerix.lib.feed.basketball;

public enum BasketballSegment {
    PRE_MATCH, FIRST_QUARTER, SECOND_QUARTER, HALF_TIME, THIRD_QUARTER, FOURTH_QUARTER, OVERTIME, ENDED
}
