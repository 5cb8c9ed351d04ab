/*
 * Adapts a caller's IDataFilter so that each match, event or record is first replaced by its
 * version found through a FilterContext. That version is then judged by the wrapped filter against
 * the message's after snapshot, or its before snapshot for delete types. The snapshot argument
 * given to each isPassed is ignored. Only the isPassed checks and getFilterRules work; every call
 * that changes rules, compares filters or drives runnable rules throws
 * UnsupportedOperationException.
 */
package almerix.lib.sports.filter;

import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.model.IDataFilter;
import almerix.model.IDataFilterRule;

/**
 * Filter that looks up the data in the incoming message first and then
 * delegates to the wrapped filter.
 */
class MessageFilter implements IDataFilter {
    private static final long serialVersionUID = 9160440090583156550L;
    private final IDataFilter filter;
    private final FilterContext context;

    public MessageFilter(IDataFilter filter, FilterContext context) {
        super();
        this.filter = filter;
        this.context = context;
    }


    @Override
    public boolean isPassed(IBetMatch match, ISnapshot<?> snapshot) {
        // Looks up by the match's id, so the wrapped filter sees the context's version, e.g. the
        // before copy for a delete message, rather than the object passed in.
        IBetMatch input = context.getMatch(match.id());
        // A match found in neither snapshot is rejected without calling the wrapped filter.
        if (input == null) { return false; }
        ISnapshot<?> comparedSS = getRelevantSnapshot(context);
        return filter.isPassed(input, comparedSS);
    }

    private boolean isDeleteMsgType(IMessageClass<?> msgType) {
        SportsFeedMessageGroup msgGroup = (SportsFeedMessageGroup) msgType.group();
        // Reference comparison against the delete constants of the type's own group.
        return (msgType == msgGroup.DATA_DELETE_MATCH
                ||  msgType == msgGroup.DATA_DELETE_EVENT 
                        || msgType == msgGroup.DATA_DELETE_ODD);
    }

    /**
     * @param context context
     * @return the before snapshot for delete message types, otherwise the after snapshot
     */
    private ISnapshot<?> getRelevantSnapshot(FilterContext context) {
        return isDeleteMsgType(context.getDelta().msgType()) ? 
                (context.getDelta().before())
                : context.getDelta().after();
    }


    @Override
    public boolean isPassed(IBetEvent event, ISnapshot<?> snapshot) {
        // Event lookup goes through the match in the context, so an event whose match cannot be
        // found is rejected too.
        IBetEvent input = context.getEvent(event.matchId(), event.id());
        if (input == null) { return false; }
        ISnapshot<?> comparedSS = getRelevantSnapshot(context);
        return filter.isPassed(input, comparedSS);
        
    }

    @Override
    public boolean isPassed(IBetRecord record, ISnapshot<?> snapshot) {
        // Resolved in FilterContext.getRecord's order, which tries the delta snapshot first for
        // odd message types.
        IBetRecord input = context.getRecord(record.matchId(), record.eventId(), 
                record.source(), record.id());
        ISnapshot<?> comparedSS = getRelevantSnapshot(context);
        return filter.isPassed(input, comparedSS);
    }


    @Override
    public int compareTo(IDataFilter o) {
        // No ordering is defined for this adapter.
        throw new UnsupportedOperationException("Not supported in this implementation");
    }


    @Override
    public Collection<IDataFilterRule> getFilterRules() {
        // Rules are read from the wrapped filter, so callers see its rules unchanged.
        return filter.getFilterRules();
    }


    @Override
    public void setFilterRules(Collection<IDataFilterRule> filterRules) {
        throw new UnsupportedOperationException("Not supported in this implementation");
    }


    public void addFilterRule(IDataFilterRule rule) {
        throw new UnsupportedOperationException("Not supported in this implementation");
    }


    public void removeFilterRule(IDataFilterRule rule) {
        throw new UnsupportedOperationException("Not supported in this implementation");
    }


    @Override
    public boolean isRunnable() {
        // The runnable-rule lifecycle is neither reported nor controlled through this adapter.
        throw new UnsupportedOperationException("Not supported in this implementation");
    }


    @Override
    public void setExecutor(ScheduledExecutorService se) {
        throw new UnsupportedOperationException("Not supported in this implementation");
    }


    @Override
    public void startAllRunnableRules() {
        throw new UnsupportedOperationException("Not supported in this implementation");
    }


    @Override
    public void stopAllRunnableRules() {
        throw new UnsupportedOperationException("Not supported in this implementation");
    }


    public void addFilterRule(IDataFilterRule rule, boolean canListenToRule) {
        throw new UnsupportedOperationException("Not supported in this implementation");
    }


    public void replaceFilterRule(IDataFilterRule rule, boolean canListenToRule) {
        throw new UnsupportedOperationException("Not supported in this implementation");
    }


    public void setFilterRules(Collection<IDataFilterRule> filterRules,
            boolean canListenToRule) {
        throw new UnsupportedOperationException("Not supported in this implementation");
    }
}
