/*
 * Gives a collection of odds records, paired with a match snapshot, its own message type; DeltaMsg
 * stores and returns both.
 */
package almerix.lib.sports.client;

import java.util.Collection;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;

public class InsertOdd<R extends IBetRecord> extends DeltaMsg<R> implements PushDelta<R>
{
    public InsertOdd(ISnapshot<? extends IBetMatch> after, Collection<R> delta) {
        super(after, delta);
    }
}
