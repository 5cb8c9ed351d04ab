// Stand-in for the feed domain library (almerix.lib.feed): which side a pivot (handicap) favours.
package almerix.lib.feed.api.twoside;

public enum PivotBias {
    HOST, GUEST, NEUTRAL
}
