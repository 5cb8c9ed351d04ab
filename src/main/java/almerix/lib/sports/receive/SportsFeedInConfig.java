/*
 * Holds settings for the incoming sports feed: a TTL configuration, filter data, and a flag for
 * excluding rate ids, read and written through plain accessors.
 */
package almerix.lib.sports.receive;

import almerix.lib.sports.codec.FilterData;
import almerix.lib.sports.core.TTLConfig;

public class SportsFeedInConfig {
    private TTLConfig ttlConfig;
    private FilterData filterData;
    /**
     * Defaults to false, so rate ids are kept unless this is set.
     */
    private boolean excludeRateId = false;

    public FilterData getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterData filterData) {
        this.filterData = filterData;
    }

    public TTLConfig getTtlConfig() {
        return ttlConfig;
    }

    public void setTtlConfig(TTLConfig ttlConfig) {
        this.ttlConfig = ttlConfig;
    }

    public boolean isExcludeRateId() {
        return excludeRateId;
    }

    public void setExcludeRateId(boolean excludeRateId) {
        this.excludeRateId = excludeRateId;
    }
}
