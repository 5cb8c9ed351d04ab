// Stand-in for the feed domain library (almerix.lib.feed): the kinds of basketball events (market groups).
package almerix.lib.feed.basketball;

import almerix.lib.feed.api.EventType;

public enum BasketballEventType implements EventType {
    MAIN, SPECIALS
}
