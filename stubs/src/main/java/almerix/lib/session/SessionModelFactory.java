// Stand-in for the session library (almerix.lib.session): hands out session models by name. The real one connects
// to a session server shared by all relayers; this one keeps the models in memory, shared by everything in the process.
package almerix.lib.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionModelFactory {
    static final Map<String, SessionModel> MODELS = new ConcurrentHashMap<>();

    public SessionModel getSessionModel(String name) {
        return MODELS.computeIfAbsent(name == null ? "" : name, n -> new SessionModel());
    }
}
