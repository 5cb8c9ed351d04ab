// Stand-in for the feed domain library (almerix.lib.feed): the sports of the feed.
package almerix.lib.feed.api;

public enum SportType {
    SOCCER, TENNIS, BASKETBALL
}
