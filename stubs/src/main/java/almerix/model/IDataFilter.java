// Stand-in for the filter model library (almerix.model): a filter deciding which matches, events and records pass.
package almerix.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;

/**
 * A data filter. Each {@code isPassed} judges one item; {@code snapshot} is the full snapshot holding the item and
 * its parents. A filter is "runnable" when its rules must run over time on an executor; a runnable filter that is
 * also an {@link IFilterEventDispatcher} tells its listeners when it is to be replaced.
 * Filters are used as map keys: equal filters share one endpoint group.
 */
public interface IDataFilter extends Comparable<IDataFilter>, Serializable {

    boolean isPassed(IBetMatch match, ISnapshot<?> snapshot);

    boolean isPassed(IBetEvent event, ISnapshot<?> snapshot);

    boolean isPassed(IBetRecord record, ISnapshot<?> snapshot);

    Collection<IDataFilterRule> getFilterRules();

    void setFilterRules(Collection<IDataFilterRule> filterRules);

    boolean isRunnable();

    void setExecutor(ScheduledExecutorService se);

    void startAllRunnableRules();

    void stopAllRunnableRules();

    /** Starts listening to events of the rules; nothing to do for filters whose rules raise none. */
    default void registerAllEventsFromRules() {
    }

    /** Stops listening to events of the rules. */
    default void deregisterAllEventsFromRules() {
    }
}
