// Stand-in for the delivery framework (almerix.lib.delivery): subscriber settings, one ScopedSubscriberConfig per scope (key may be null).
package almerix.lib.delivery.module.subscriber;

import java.util.HashMap;
import java.util.Map;

import almerix.lib.delivery.api.SslConfig;

public class SubscriberConfig {
    private int authDataRenewIntervalMs;
    private Map<String, ScopedSubscriberConfig> scopes = new HashMap<>();
    private SslConfig sslConfig;

    public int getAuthDataRenewIntervalMs() {
        return authDataRenewIntervalMs;
    }

    /** Accepted and unused: the stand-in sign-in does not expire. */
    public void setAuthDataRenewIntervalMs(int authDataRenewIntervalMs) {
        this.authDataRenewIntervalMs = authDataRenewIntervalMs;
    }

    public Map<String, ScopedSubscriberConfig> getScopes() {
        return scopes;
    }

    public void setScopes(Map<String, ScopedSubscriberConfig> scopes) {
        this.scopes = scopes;
    }

    public SslConfig getSslConfig() {
        return sslConfig;
    }

    /** Accepted and ignored: the stand-in transport is plain TCP. */
    public void setSslConfig(SslConfig sslConfig) {
        this.sslConfig = sslConfig;
    }
}
