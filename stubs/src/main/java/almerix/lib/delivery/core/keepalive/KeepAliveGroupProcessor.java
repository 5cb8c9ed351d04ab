// Stand-in for the delivery framework (almerix.lib.delivery): pings endpoints of the stand-in transport.
package almerix.lib.delivery.core.keepalive;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.core.transport.Connection;

@Singleton
public class KeepAliveGroupProcessor {

    /**
     * Sends a ping to each endpoint. Each future completes when that peer answers, or exceptionally when the
     * connection closes or, for a positive timeout (ms), when the answer is late. 0 means no timeout.
     */
    public Map<CompletableFuture<Void>, IEndPoint> sendKeepAlive(Set<IEndPoint> endpoints, long timeout) {
        Map<CompletableFuture<Void>, IEndPoint> pings = new HashMap<>();
        for (IEndPoint ep : endpoints) {
            pings.put(((Connection) ep).ping(timeout), ep);
        }
        return pings;
    }
}
