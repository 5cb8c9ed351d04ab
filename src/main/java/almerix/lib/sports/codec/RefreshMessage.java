/*
 * Holds the set of partition key strings of a refresh. The set starts empty, and the setter
 * replaces the whole set.
 */
package almerix.lib.sports.codec;

import java.util.HashSet;
import java.util.Set;

public class RefreshMessage {
    Set<String> partitionKeys = new HashSet<>();

    public RefreshMessage() {
    }

    public Set<String> getPartitionKeys() {
        return partitionKeys;
    }

    public void setPartitionKeys(Set<String> partitionKeys) {
        this.partitionKeys = partitionKeys;
    }
}
