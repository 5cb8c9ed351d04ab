// Stand-in for the feed domain library (almerix.lib.feed): gender of a basketball match.
package almerix.lib.feed.basketball;

public enum BasketballGender {
    MALE, FEMALE
}
