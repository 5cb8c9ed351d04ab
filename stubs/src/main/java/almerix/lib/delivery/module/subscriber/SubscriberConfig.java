// Stand-in for the delivery framework (almerix.lib.delivery): subscriber settings, one ScopedSubscriberConfig per scope (key may be null).
package almerix.lib.delivery.module.subscriber;

import java.util.HashMap;
import java.util.Map;

import almerix.lib.delivery.api.SslConfig;

public class SubscriberConfig {
    private Map<String, ScopedSubscriberConfig> scopes = new HashMap<>();

    /** Accepted and unused: the stand-in sign-in does not expire. */
    public void setAuthDataRenewIntervalMs(int authDataRenewIntervalMs) {
    }

    public Map<String, ScopedSubscriberConfig> getScopes() {
        return scopes;
    }

    public void setScopes(Map<String, ScopedSubscriberConfig> scopes) {
        this.scopes = scopes;
    }

    /** Accepted and ignored: the stand-in transport is plain TCP. */
    public void setSslConfig(SslConfig sslConfig) {
    }
}
