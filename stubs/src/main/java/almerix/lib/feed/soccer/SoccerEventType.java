// Stand-in for the feed domain library (almerix.lib.feed): the kinds of soccer events (market groups).
package almerix.lib.feed.soccer;

import almerix.lib.feed.api.EventType;

public enum SoccerEventType implements EventType {
    MAIN, CORNERS, BOOKINGS
}
