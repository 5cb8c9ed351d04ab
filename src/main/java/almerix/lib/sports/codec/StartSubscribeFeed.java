/*
 * Holds a feed subscription's options, a list of excluded field names and a wire format string,
 * with Jackson-visible getters and setters; the rate-id exclusion is the one name given its own
 * helpers.
 */
package almerix.lib.sports.codec;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public final class StartSubscribeFeed {
    private static final String EXCLUDE_RATE_ID = "rateId";
    
    List<String> exclude = new ArrayList<>();
    String wireFormat;

    public StartSubscribeFeed() {
        setWireFormat("");
    }

    public StartSubscribeFeed(List<String> excludeList) { 
        this();
        addExcludeList(excludeList);
    }

    public List<String> getExclude() {
        return exclude;
    }

    @JsonIgnore
    public boolean isRateIdExcluded() {
        if ( exclude == null ) {
            return false;
        }
        
        if ( exclude.contains(EXCLUDE_RATE_ID) ) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Adds the name at most once, unlike addExcludeList, which appends duplicates as given.
     */
    public void excludeRateId() {
        if (!exclude.contains(EXCLUDE_RATE_ID)) {
            exclude.add(EXCLUDE_RATE_ID);
        }
    }
    
    public void addExcludeList(List<String> excludeList) {
        if (excludeList != null) {
            exclude.addAll(excludeList);
        }
    }
    
    public String getWireFormat() {
        return wireFormat;
    }

    public void setWireFormat(String wireFormat) {
        this.wireFormat = wireFormat;
    }

    public void setExclude(List<String> exclude) {
        this.exclude = exclude;
    }
}
