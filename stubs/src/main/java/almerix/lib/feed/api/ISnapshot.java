// Stand-in for the feed domain library (almerix.lib.feed): an immutable set of matches.
package almerix.lib.feed.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public interface ISnapshot<M extends IBetMatch> {
    Collection<M> matches();

    /** The matches of that sport, empty if none. */
    Collection<M> matches(SportType sport);

    /** The match with that id, or null. */
    M match(String id);

    static <M extends IBetMatch> Map<SportType, Collection<M>> matchesBySport(Collection<M> matches) {
        Map<SportType, Collection<M>> out = new LinkedHashMap<>();
        for (M m : matches) {
            out.computeIfAbsent(m.sportType(), s -> new ArrayList<>()).add(m);
        }
        return out;
    }
}
