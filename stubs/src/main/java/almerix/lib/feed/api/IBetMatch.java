// Stand-in for the feed domain library (almerix.lib.feed): a match with its events.
package almerix.lib.feed.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IBetMatch {
    String id();

    String league();

    long startTime();

    String getCountry();

    Map<String, String> meta();

    List<String> participants();

    SportType sportType();

    Collection<? extends IBetEvent> events();

    /** The event with that id, or null. */
    default IBetEvent event(String id) {
        for (IBetEvent e : events()) {
            if (e.id().equals(id)) {
                return e;
            }
        }
        return null;
    }
}
