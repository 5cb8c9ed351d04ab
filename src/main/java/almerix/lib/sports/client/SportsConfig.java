/*
 * Holds credentials, a discovery URI, a stream pattern, TTL settings and list filters for a sports
 * feed client. Constructors fill defaults, but never set the three filter lists, which stay null
 * until their setters run.
 */
package almerix.lib.sports.client;

import java.util.ArrayList;

import almerix.lib.sports.core.TTLConfig;

public class SportsConfig {
    String   scope;
    String   username;
    String   password;
    String   uri;
    String   stream;
    Boolean  excludeRateId;

    TTLConfig ttlConfig;

    ArrayList<String> oddTypeFilter;
    ArrayList<String> bookFilter;
    ArrayList<String> sportFilter;

    public SportsConfig() {
        // Empty credentials and URI, then the same defaults as the three-argument constructor.
        this("", "","");
    }

    public SportsConfig(String username, String password, String discoveryUri) {
        this.setUsername(username);
        this.setPassword(password);
        this.setUri(discoveryUri);
        // As a regular expression, .* matches any stream name.
        this.setStream(".*");

        // Every config gets its own TTL object with TTL enabled: early 30000, today 15000, live
        // 5000, so live is a sixth of early.
        TTLConfig ttls = new TTLConfig();
        ttls.setEnableTtl(true);
        ttls.setEarlyttl(30000);
        ttls.setTodayttl(15000);
        ttls.setLivettl(5000);
        this.setTtlConfig(ttls);
        // Both defaults can be overridden through their setters after construction.
        this.setExcludeRateId(true);
        this.setScope("unity");
    }



    public String getScope()
    {
        return scope;
    }

    public void setScope( String scope )
    {
        this.scope = scope;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername( String sfUsername )
    {
        this.username = sfUsername;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword( String password )
    {
        this.password = password;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri( String uri )
    {
        this.uri = uri;
    }

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public TTLConfig getTtlConfig() {
        return ttlConfig;
    }

    public void setTtlConfig(TTLConfig ttlConfig) {
        this.ttlConfig = ttlConfig;
    }

    /**
     * Returns the stored list itself, so the caller's edits change this config.
     */
    public ArrayList<String> getOddTypeFilter() {
        return oddTypeFilter;
    }

    public void setOddTypeFilter(ArrayList<String> oddTypeFilter) {
        this.oddTypeFilter = oddTypeFilter;
    }

    public ArrayList<String> getBookFilter() {
        return bookFilter;
    }

    public void setBookFilter(ArrayList<String> bookFilter) {
        this.bookFilter = bookFilter;
    }

    public ArrayList<String> getSportFilter() {
        return sportFilter;
    }

    public void setSportFilter(ArrayList<String> sportFilter) {
        this.sportFilter = sportFilter;
    }

    /**
     * A boxed Boolean, so null can be stored and is then returned by the getter.
     */
    public void setExcludeRateId(Boolean excludeRateId) {
        this.excludeRateId = excludeRateId;
    }

    public Boolean getExcludeRateId() {
        return excludeRateId;
    }
}
