/*
 * A delta message whose items are partition keys, carried together with a snapshot and exposed as
 * a PushDelta.
 */
package almerix.lib.sports.client;

import java.util.Collection;

import almerix.lib.feed.api.ISnapshot;
import almerix.lib.feed.api.PartitionKey;

public class Reset extends DeltaMsg implements PushDelta<PartitionKey> {
    public Reset(ISnapshot snapshot, Collection keys) {
        super(snapshot, keys);
    }
}
