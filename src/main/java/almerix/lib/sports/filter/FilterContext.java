/*
 * Holds one delta message and finds matches, events and odd records by id in its snapshots, in an
 * order that depends on the message type. Delete messages are looked up in the before snapshot
 * only. Other messages prefer the after snapshot and fall back to before. Record lookups for odd
 * message types try the delta snapshot first. MessageFilter uses it to find the version of each
 * item it is asked to judge.
 */
package almerix.lib.sports.filter;

import java.util.Arrays;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.datastructure.DeltaOutgoing;

/**
 * Stores the incoming delta and looks up matches, events and records in its snapshots
 */
class FilterContext {
    private final DeltaOutgoing delta;
    private final SportsFeedMessageGroup grp;
    private final boolean isDeleteMsg;
    public DeltaOutgoing getDelta() {
        return delta;
    }

    public FilterContext(DeltaOutgoing delta, SportsFeedMessageGroup sportsGrp) {
        super();
        this.delta = delta;
        this.grp = sportsGrp;
        // Fixed at construction by reference comparison with the group's three delete types, so
        // getMatch does not re-check the type.
        this.isDeleteMsg = (delta.msgType() == grp.DATA_DELETE_MATCH
                ||  delta.msgType() == grp.DATA_DELETE_EVENT 
                        || delta.msgType() == grp.DATA_DELETE_ODD);
    }

    public IBetMatch getMatch(String matchId) {
        // For delete messages the after snapshot is never consulted, and null is returned when
        // before lacks the match.
        if (isDeleteMsg) {
            return delta.before().match(matchId);
        }
        IBetMatch match = delta.after().match(matchId);
        if (match != null) {
            return match;
        }

        // not found in the after snapshot, fall back to the before snapshot
        return delta.before().match(matchId);
    }

    public IBetEvent getEvent(String matchId, String eventId) {
        // Goes through getMatch, so the same delete and fallback rules apply; a missing match or
        // event gives null.
        IBetMatch match = getMatch(matchId);
        IBetEvent event = null;
        if (match != null) {
            event = match.event(eventId);
        }
        return event;
    }

    public IBetRecord getRecord(String matchId, String eventId, String source,
            long oddId) {
        List<ISnapshot<IBetMatch>> checkSequence = null;
        // odd messages are checked in delta, after, before; all others in after, before
        IMessageClass<?> cls = delta.msgType();
        // Uses isSameFormat rather than reference equality, so any class sharing an odd message
        // format gets the three-snapshot order.
        if (cls.isSameFormat(grp.DATA_INSERT_ODD) || cls.isSameFormat(grp.DATA_UPDATE_ODD) 
                || cls.isSameFormat(grp.DATA_DELETE_ODD)) {
            checkSequence = Arrays.asList(delta.delta(), delta.after(), delta.before());
        } else { 
            checkSequence =  Arrays.asList(delta.after(), delta.before());
        }
        IBetRecord record = null;
        // The first snapshot holding the record wins, and snapshots missing the match or event are
        // skipped; e.g. for a non-odd message whose record is only in before, after is passed over
        // and before supplies it, and null comes back if no snapshot has it.
        for (ISnapshot<IBetMatch> curr : checkSequence) {
            IBetMatch match = curr.match(matchId);
            if (match == null) { continue; }
            IBetEvent event = match.event(eventId);
            if (event == null) { continue; }

            record = event.record(source, oddId);
            if (record != null) { break; }
        }
        return record;
    }
}
