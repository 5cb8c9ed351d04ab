/*
 * Helpers that convert protobuf sport types to API enums and edit partition key sets held as
 * comma-joined strings. Keys can be added if not already present, removed in batches, tested for
 * exact membership, or parsed into PartitionKey objects.
 */
package almerix.lib.sports.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import almerix.lib.feed.api.PartitionKey;
import almerix.lib.feed.api.SportType;
import almerix.lib.sports.protobuf.Sports;

import org.apache.commons.lang3.ArrayUtils;

public class PbufToApiConverter {
    private static final String SEPARATOR = ",";

    public static SportType asSportType(Sports.SportType pbuf) {
        // Matches by constant name, so a protobuf value with no API constant of the same name
        // makes valueOf throw IllegalArgumentException.
        return SportType.valueOf(pbuf.name());
    }


    /**
     * Appends incoming to the separator-joined key string unless existing already contains it.
     */
    public static String addKey(String existing, String incoming) {
        // The test is a substring search over the whole joined string, not a per-key comparison.
        if (!existing.contains(incoming)) {
            StringBuilder b = new StringBuilder(existing);
            b.append(SEPARATOR).append(incoming);

            return b.toString();
        } else {
            return existing;
        }
    }

    /**
     * Removes every comma-separated key in incomingStr that occurs in existing. Example: existing
     * "b,a,c", incoming "a" sorts to [a,b,c], removes a, and rejoins as "b,c", so the result comes
     * back sorted.
     */
    public static String removeKey(String existing, String incomingStr) {
        String[] split = existing.split(SEPARATOR);
        String[] incomingArr = incomingStr.split(SEPARATOR);

        Arrays.sort(split);

        for (String incoming : incomingArr) {
            int index = Arrays.binarySearch(split, incoming);

            if (index >= 0) {
                // ArrayUtils.remove keeps element order, so the array stays sorted for the next
                // binary search.
                split = ArrayUtils.remove(split, index);
                if (split.length == 0) {
                    // Removing the last key gives an empty string rather than an empty join.
                    return "";
                }
            }
        }

        String finalString = split[0];
        for (int i = 1; i < split.length; i++) {
            finalString = addKey(finalString, split[i]);
        }

        return finalString;
    }


    public static boolean containsKey(String existing, String incoming) {
        // A comma would make the exact-token search below meaningless, so it is rejected.
        if (incoming.contains(SEPARATOR)) {
            throw new IllegalArgumentException("Incoming String cannot contain Separator: , Incoming: " + incoming);
        }

        String[] split = existing.split(SEPARATOR);
        Arrays.sort(split);

        // Exact token match: "x,y" contains "y" but not "x,".
        int index = Arrays.binarySearch(split, incoming);

        if (index < 0) {
            return false;
        } else {
            return true;
        }
    }

    public static List<PartitionKey> getPartitionKeys(String existing) {
        String[] split = existing.split(SEPARATOR);
        List<PartitionKey> keys = new ArrayList<>();

        for (String str : split) {
            // Each comma-separated token is parsed on its own, in its original order.
            keys.add(PartitionKey.fromString(str));
        }

        return keys;
    }
}
