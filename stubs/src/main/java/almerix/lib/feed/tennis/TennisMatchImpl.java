// Stand-in for the feed domain library (almerix.lib.feed): the tennis match value class.
package almerix.lib.feed.tennis;

import java.util.Collection;
import java.util.Map;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.core.AbstractMatch;

public class TennisMatchImpl extends AbstractMatch<TennisGender> implements TennisMatch {

    public TennisMatchImpl(String participantOne, String participantTwo, long startTime,
            Collection<? extends IBetEvent> events, String id, String league, TennisGender gender, String country,
            Map<String, String> meta) {
        super(SportType.TENNIS, participantOne, participantTwo, startTime, events, id, league, gender, country, meta);
    }
}
