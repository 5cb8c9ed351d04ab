/*
 * Gives a collection of matches plus a snapshot its own message type; DeltaMsg stores and returns
 * both.
 */
package almerix.lib.sports.client;

import java.util.Collection;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;

public class InsertMatch<M extends IBetMatch> extends DeltaMsg<M> implements PushDelta<M>
{
    public InsertMatch(ISnapshot<? extends IBetMatch> after, Collection<M> delta) {
        super(after, delta);
    }
}
