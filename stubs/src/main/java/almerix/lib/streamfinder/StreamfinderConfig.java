// Stand-in for the stream finder library (almerix.lib.streamfinder): where and as whom a subscriber discovers streams.
package almerix.lib.streamfinder;

public class StreamfinderConfig {
    private final String username;
    private final String password;
    private final String discoveryUri;
    private final String realm;
    private boolean discoverByScope;

    /** {@code discoveryUri} is "host:port" of the delivery server; the stand-in checks no password. */
    public StreamfinderConfig(String username, String password, String discoveryUri, String realm) {
        this.username = username;
        this.password = password;
        this.discoveryUri = discoveryUri;
        this.realm = realm;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDiscoveryUri() {
        return discoveryUri;
    }

    public String getRealm() {
        return realm;
    }

    public boolean isDiscoverByScope() {
        return discoverByScope;
    }

    public void setDiscoverByScope(boolean discoverByScope) {
        this.discoverByScope = discoverByScope;
    }
}
