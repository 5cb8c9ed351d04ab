// Stand-in for the feed domain library (almerix.lib.feed): when an odd is offered: in play, for today, or early (later days).
package almerix.lib.feed.api;

public enum OddType {
    LIVE, TODAY, EARLY
}
