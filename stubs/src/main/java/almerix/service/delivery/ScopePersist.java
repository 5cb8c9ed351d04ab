// Stand-in for the delivery service host (almerix.service.delivery): maps an authentication scope to the persistence
// unit that holds its users. Unmapped scopes use the default unit.
package almerix.service.delivery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScopePersist {
    final Map<String, String> units = new ConcurrentHashMap<>();

    /** The persistence unit of the scope; null means the default unit. */
    public String get(String scope) {
        return scope == null ? null : units.get(scope);
    }

    public void put(String scope, String persistUnit) {
        units.put(scope, persistUnit);
    }
}
