// Stand-in for the filter model library (almerix.model): a runnable filter asks to be replaced by another one.
package almerix.model.filter.event;

import almerix.model.IDataFilter;
import almerix.model.IFilterEvent;

/** Sent by a dispatching filter ({@code oldFilter}, the sender itself) to switch its users to a different filter. */
public class FilterRequestUpdateEvent implements IFilterEvent {

    private final IDataFilter oldFilter;
    private final IDataFilter newFilter;

    public FilterRequestUpdateEvent(IDataFilter oldFilter, IDataFilter newFilter) {
        this.oldFilter = oldFilter;
        this.newFilter = newFilter;
    }

    public IDataFilter getOldFilter() {
        return oldFilter;
    }

    public IDataFilter getNewFilter() {
        return newFilter;
    }

    @Override
    public String toString() {
        return "FilterRequestUpdateEvent[" + oldFilter + " -> " + newFilter + "]";
    }
}
