/*
 * Pairs a namespace with a data filter whose rules are reached only through that filter, so
 * getFilterRules and setFilterRules read and write through it. The filter object itself is hidden
 * from JSON, leaving the namespace and rules as the serialized properties.
 */
package almerix.lib.sports.codec;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;

import almerix.model.IDataFilter;
import almerix.model.IDataFilterRule;
import almerix.model.filter.GeneralDataFilter;

public class FilterData {

    private String namespace;
    private IDataFilter filter;

    /**
     * Wraps the rules in a new GeneralDataFilter.
     */
    public FilterData(String namespace, Collection<IDataFilterRule> filterRules) {
        this.namespace = namespace;
        this.filter = new GeneralDataFilter();
        filter.setFilterRules(filterRules);
    }

    /**
     * Keeps the given filter as is; a null filter makes the rule accessors throw
     * NullPointerException.
     */
    public FilterData(String namespace, IDataFilter filter) {
        this.namespace = namespace;
        this.filter = filter;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @JsonIgnore
    public IDataFilter getFilter() {
        return filter;
    }

    /**
     * Only a GeneralDataFilter can be set here, although the field holds any IDataFilter.
     */
    @JsonIgnore
    public void setFilter(GeneralDataFilter filter) {
        this.filter = filter;
    }

    public Collection<IDataFilterRule> getFilterRules() { return filter.getFilterRules(); }

    public void setFilterRules(Collection<IDataFilterRule> rules) { filter.setFilterRules(rules); }

}
