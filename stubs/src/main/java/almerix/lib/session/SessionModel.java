// Stand-in for the session library (almerix.lib.session): a named session model holding one accessor per key space.
package almerix.lib.session;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import almerix.lib.session.datastructure.AccessorSpecification;

public class SessionModel {
    final Map<AccessorSpecification, AsyncSessionAccessor> accessors = new ConcurrentHashMap<>();

    public CompletableFuture<AsyncSessionAccessor> getAccessor(AccessorSpecification spec) {
        return CompletableFuture.completedFuture(accessors.computeIfAbsent(spec, s -> new AsyncSessionAccessor()));
    }
}
