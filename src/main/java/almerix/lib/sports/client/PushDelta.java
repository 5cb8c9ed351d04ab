/*
 * Pairs a collection of delta items with a match snapshot, which after() returns alongside them.
 */
package almerix.lib.sports.client;

import java.util.Collection;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;

public interface PushDelta<T> {
    public ISnapshot<? extends IBetMatch> after();

    public Collection<T> get();
}
