// Stand-in for the stream finder library (almerix.lib.streamfinder): where and as whom a subscriber discovers streams.
package almerix.lib.streamfinder;

public class StreamfinderConfig {
    private final String username;
    private final String discoveryUri;

    /** {@code discoveryUri} is "host:port" of the delivery server; the stand-in checks no password. */
    public StreamfinderConfig(String username, String password, String discoveryUri, String realm) {
        this.username = username;
        this.discoveryUri = discoveryUri;
    }

    public String getUsername() {
        return username;
    }

    public String getDiscoveryUri() {
        return discoveryUri;
    }

    /** Accepted and unused: the stand-in discovers by the subscriber's scope anyway. */
    public void setDiscoverByScope(boolean discoverByScope) {
    }
}
