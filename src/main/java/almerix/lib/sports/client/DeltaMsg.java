/*
 * Holds an ISnapshot and a collection of items, returned as-is by after() and get().
 */
package almerix.lib.sports.client;

import java.util.Collection;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;

public class DeltaMsg<T> {
    final ISnapshot<? extends IBetMatch> after;
    /**
     * Stored by reference, so later changes to the caller's collection show through get().
     */
    final Collection<T> delta;

    public DeltaMsg(ISnapshot<? extends IBetMatch> after, Collection<T> delta) {
        this.after = after;
        this.delta = delta;
    }

    public ISnapshot<? extends IBetMatch> after() { return after; }
    public Collection<T> get() { return delta; }
}
