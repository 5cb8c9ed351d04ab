// Stand-in for the feed domain library (almerix.lib.feed): the draw a tennis match belongs to.
package almerix.lib.feed.tennis;

public enum TennisGender {
    MALE, FEMALE, MIXED
}
