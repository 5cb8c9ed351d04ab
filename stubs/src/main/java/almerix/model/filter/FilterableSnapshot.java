// Stand-in for the filter model library (almerix.model): a snapshot seen through a filter.
package almerix.model.filter;

import com.google.common.base.Suppliers;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.core.Snapshot;
import almerix.model.IDataFilter;

/**
 * Filtered view of a snapshot. The filter judges each match, then each event of a passing match, then each record of
 * a passing event, always against the wrapped snapshot. Passing matches are {@link FilterableMatch}es that keep the
 * interfaces of the original; empty matches and events are kept (not pruned). Judged once, on first use.
 */
public class FilterableSnapshot<M extends IBetMatch> implements ISnapshot<M> {

    private final ISnapshot<M> original;
    private final IDataFilter filter;
    /** [passing matches (wrapped), failing matches] */
    private final Supplier<List<List<Object>>> split;

    public FilterableSnapshot(Collection<M> matches, IDataFilter filter) {
        this(new Snapshot<>(matches), filter);
    }

    public FilterableSnapshot(ISnapshot<M> original, IDataFilter filter) {
        this.original = original;
        this.filter = filter;
        this.split = Suppliers.memoize(() -> FilteredView.split(original.matches(),
                (M m) -> filter.isPassed(m, original), m -> FilteredView.match(m, filter, original)));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<M> matches() {
        return (Collection<M>) (Collection<?>) split.get().get(0);
    }

    @Override
    public Collection<M> matches(SportType sport) {
        return matches().stream().filter(m -> m.sportType() == sport).collect(Collectors.toList());
    }

    @Override
    public M match(String id) {
        M m = original.match(id);
        return m != null && filter.isPassed(m, original) ? FilteredView.match(m, filter, original) : null;
    }

    /** The matches of the wrapped snapshot that fail the filter. */
    @SuppressWarnings("unchecked")
    public Collection<M> unMatches() {
        return (Collection<M>) (Collection<?>) split.get().get(1);
    }
}
