/*
 * Sets and reads a per-channel Netty attribute flag that marks whether rate IDs are excluded for
 * that channel.
 */
package almerix.lib.sports.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

public class SportsFeedChannelUtil {
    public static final AttributeKey<Boolean> ATTR_EXCLUDE_RATE_ID = AttributeKey.valueOf("ExcludeRateId");

    public static void setRateIdExclusionStatus(Channel ch, boolean status) {
        ch.attr(ATTR_EXCLUDE_RATE_ID).set(status);
    }

    public static boolean getRateIdExclusionStatus(Channel ch) {
        Boolean isExcluded = ch.attr(ATTR_EXCLUDE_RATE_ID).get();

        // An attribute never set reads as null and counts as not excluded, so only an explicit
        // true returns true.
        if (isExcluded != null && isExcluded == true) {
            return true;
        } else {
            return false;
        }
    }
}
