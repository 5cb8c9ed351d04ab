// Stand-in for the feed domain library (almerix.lib.feed): the market a two-sided record prices.
package almerix.lib.feed.api.twoside;

public enum PivotType {
    HANDICAP, OVER_UNDER, ONE_X_TWO
}
