/*
 * Base for FSRepo implementations that keeps a thread-safe set of snapshot handlers and throws
 * UnsupportedOperationException for freezing and snapshot access. Subclasses must supply the TTL
 * removal checks.
 */
package almerix.lib.sports.core;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import almerix.lib.sports.datastructure.IndexedSnapshot;

public abstract class AbstractFSRepo implements FSRepo{
    /**
     * A concurrent key set lets handlers register or deregister while another thread iterates it;
     * adding the same handler twice keeps one entry.
     */
    private Set<ISnapshotHandler> handlers = ConcurrentHashMap.newKeySet();

    @Override
    public abstract List<TTLRemoveCheck> getTtlRemoveSnapshot();

    @Override
    public void freezeSnapshot(String streamName) {
        throw new UnsupportedOperationException("Not supported for aggreagted FS Repo");
    }

    @Override
    public void unFreezeSnapshot(String streamName) {
        throw new UnsupportedOperationException("Not supported for aggreagted FS Repo");
    }

    @Override
    public IndexedSnapshot getSnapshot() {
        // Both getSnapshot overloads throw, so a subclass must override one to expose snapshots.
        throw new UnsupportedOperationException("Not supported for Stream based repo");
    }

    @Override
    public IndexedSnapshot getSnapshot(String streamName) {
        throw new UnsupportedOperationException("Not supported for aggreagted FS Repo");
    }

    @Override
    public void registerSnapshotHandler(ISnapshotHandler ssHandler) {
        handlers.add(ssHandler);
    }

    @Override
    public void deRegisterSnapshotHandler(ISnapshotHandler ssHandler) {
        handlers.remove(ssHandler);
    }

    @Override
    public Set<ISnapshotHandler> getRegisteredHandlers() {
        // Returns the live field rather than a copy, so callers see later registrations and can
        // change the set themselves.
        return handlers;
    }
}
