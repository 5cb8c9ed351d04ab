// Stand-in for the feed domain library (almerix.lib.feed): marker for the kind of an event (one enum per sport).
package almerix.lib.feed.api;

public interface EventType {
}
