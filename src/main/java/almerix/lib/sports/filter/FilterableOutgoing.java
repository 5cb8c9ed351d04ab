/*
 * Presents a delta message whose delta, before and after snapshots are filtered views of the
 * wrapped message's snapshots. The constructor builds a FilterContext over the unfiltered message
 * and one MessageFilter around the caller's filter. All three views share that filter, so each
 * item is judged against the unfiltered message. Message type and converted form come unchanged
 * from the wrapped message.
 */
package almerix.lib.sports.filter;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.ConvertedMsg;
import almerix.lib.sports.datastructure.DeltaOutgoing;
import almerix.lib.sports.datastructure.IndexedSnapshot;
import almerix.model.IDataFilter;

/**
 * Outgoing delta whose snapshots are filtered views of the original's
 */
public class FilterableOutgoing implements DeltaOutgoing {
    private DeltaOutgoing original;
    private MessageFilter filter;
    private FilterableIndexSnapshot delta;
    private FilterableIndexSnapshot before;
    private FilterableIndexSnapshot after;
    public FilterableOutgoing(DeltaOutgoing original, 
            IDataFilter filter) {
        super();
        // The message type's group must be a SportsFeedMessageGroup, or this cast throws
        // ClassCastException.
        FilterContext context = new FilterContext(original, (SportsFeedMessageGroup)original.msgType().group());
        this.original = original;
        this.filter = new MessageFilter(filter, context);
        this.delta = new FilterableIndexSnapshot(original.delta(), this.filter);
        this.before = new FilterableIndexSnapshot(original.before(), this.filter);
        this.after = new FilterableIndexSnapshot(original.after(), this.filter);
    }
    @Override
    public IMessageClass<?> msgType() {
        return original.msgType();
    }
    @Override
    public IndexedSnapshot after() {
        return after;
    }
    @Override
    public IndexedSnapshot delta() {
        return delta;
    }
    @Override
    public IndexedSnapshot before() {
        return before;
    }

    /**
     * @return the original
     */
    public DeltaOutgoing getOriginal() {
        return original;
    }
    /**
     * @return the filter
     */
    public IDataFilter getFilter() {
        // Returns the wrapping MessageFilter, not the filter given to the constructor.
        return filter;
    }

    @Override
    public ConvertedMsg getConverted() {
        return original.getConverted();
    }
}
