// Stand-in for the filter model library (almerix.model): the filter built from a list of rules.
package almerix.model.filter;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Predicate;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;
import almerix.model.IDataFilter;
import almerix.model.IDataFilterRule;

/**
 * Passes an item when every rule passes it (no rules: everything passes). Equal when of the same class with the
 * same rules (order and duplicates aside). Its rules run nothing over time, so it is not runnable; subclasses that
 * are may override {@link #isRunnable()} and the start/stop methods.
 */
public class GeneralDataFilter implements IDataFilter {

    private static final long serialVersionUID = 1L;

    private Set<IDataFilterRule> rules = Collections.emptySet();
    protected transient ScheduledExecutorService executor;

    public GeneralDataFilter() {
    }

    private boolean all(Predicate<IDataFilterRule> test) {
        return rules.stream().allMatch(test);
    }

    @Override
    public boolean isPassed(IBetMatch match, ISnapshot<?> snapshot) {
        return all(r -> r.isPassed(match, snapshot));
    }

    @Override
    public boolean isPassed(IBetEvent event, ISnapshot<?> snapshot) {
        return all(r -> r.isPassed(event, snapshot));
    }

    @Override
    public boolean isPassed(IBetRecord record, ISnapshot<?> snapshot) {
        return all(r -> r.isPassed(record, snapshot));
    }

    @Override
    public Collection<IDataFilterRule> getFilterRules() {
        return rules;
    }

    /** Not to be called while the filter is in use as a key. */
    @Override
    public void setFilterRules(Collection<IDataFilterRule> filterRules) {
        rules = filterRules == null ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(filterRules));
    }

    @Override
    public boolean isRunnable() {
        return false;
    }

    @Override
    public void setExecutor(ScheduledExecutorService se) {
        this.executor = se;
    }

    @Override
    public void startAllRunnableRules() {
    }

    @Override
    public void stopAllRunnableRules() {
    }

    @Override
    public int compareTo(IDataFilter o) {
        return toString().compareTo(String.valueOf(o));
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && rules.equals(((GeneralDataFilter) o).rules);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + rules.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + rules;
    }
}
