// Stand-in for the feed domain library (almerix.lib.feed): the period a basketball record settles on.
package almerix.lib.feed.basketball;

import almerix.lib.feed.api.TimeType;

public enum BasketballTimeType implements TimeType {
    FULL_TIME, FIRST_HALF, SECOND_HALF
}
