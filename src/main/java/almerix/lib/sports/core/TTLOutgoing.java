/*
 * A delta tagged with whether a TTL remove or a TTL restore pass produced it, so that output can
 * be told apart.
 */
package almerix.lib.sports.core;

import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.Incoming;
import almerix.lib.sports.datastructure.IndexedSnapshot;

public class TTLOutgoing extends Delta implements DeltaOutgoing {
    private final TTLType ttlType;
    public TTLOutgoing(TTLType type, Incoming incoming, IndexedSnapshot after, IndexedSnapshot before){
        super(incoming,after,before);
        this.ttlType = type;
    }

    public TTLType getTtlType() {
        return ttlType;
    }
}
