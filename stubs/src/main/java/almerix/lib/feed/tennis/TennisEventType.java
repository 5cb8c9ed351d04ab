// Stand-in for the feed domain library (almerix.lib.feed): the kinds of tennis events (market groups).
package almerix.lib.feed.tennis;

import almerix.lib.feed.api.EventType;

public enum TennisEventType implements EventType {
    MAIN, GAMES
}
