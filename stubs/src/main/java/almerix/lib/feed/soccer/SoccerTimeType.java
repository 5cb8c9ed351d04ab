// Stand-in for the feed domain library (almerix.lib.feed): the period a soccer record settles on.
package almerix.lib.feed.soccer;

import almerix.lib.feed.api.TimeType;

public enum SoccerTimeType implements TimeType {
    FULL_TIME, FIRST_HALF, SECOND_HALF
}
