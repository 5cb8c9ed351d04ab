// Stand-in for the feed domain library (almerix.lib.feed): marker for the period a record settles on (one type per sport).
package almerix.lib.feed.api;

public interface TimeType {
}
