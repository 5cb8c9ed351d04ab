/*
 * Gives a collection of events, paired with a match snapshot, its own message type; DeltaMsg
 * stores and returns both.
 */
package almerix.lib.sports.client;

import java.util.Collection;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;

public class DeleteEvent<E extends IBetEvent> extends DeltaMsg<E> implements PushDelta<E>
{
    public DeleteEvent(ISnapshot<? extends IBetMatch> after, Collection<E> delta) {
        super(after, delta);
    }
}
