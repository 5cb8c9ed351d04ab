// Stand-in for the feed domain library (almerix.lib.feed): gender of a soccer match.
package almerix.lib.feed.soccer;

public enum SoccerGender {
    MALE, FEMALE
}
