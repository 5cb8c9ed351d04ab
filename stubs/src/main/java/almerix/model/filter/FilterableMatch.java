// Stand-in for the filter model library (almerix.model): a match seen through a filter.
package almerix.model.filter;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;

/**
 * A passing match seen through a filter: {@code events()}/{@code event(id)} give only the passing events (each
 * giving only its passing records). Instances also implement every interface of the wrapped match (a filtered
 * SoccerMatch is still a SoccerMatch); all other methods answer as the wrapped match.
 */
public interface FilterableMatch<M extends IBetMatch> extends IBetMatch {

    /** The events of the wrapped match that fail the filter. */
    Iterable<? extends IBetEvent> unEvents();

    M getOriginal();
}
