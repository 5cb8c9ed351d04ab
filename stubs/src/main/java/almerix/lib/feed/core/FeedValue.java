// Stand-in for the feed domain library (almerix.lib.feed): value equality shared by the feed's immutable classes.
package almerix.lib.feed.core;

import java.util.Arrays;

public abstract class FeedValue {

    /** The values equality is decided on; collections whose order does not matter come as sets. */
    protected abstract Object[] values();

    @Override
    public boolean equals(Object o) {
        return o == this || o != null && o.getClass() == getClass() && Arrays.equals(values(), ((FeedValue) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(values());
    }
}
