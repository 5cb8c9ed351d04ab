// Stand-in for the feed domain library (almerix.lib.feed): the basketball match value class.
package almerix.lib.feed.basketball;

import java.util.Collection;
import java.util.Map;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.core.AbstractMatch;

public class BasketballMatchImpl extends AbstractMatch<BasketballGender> implements BasketballMatch {

    public BasketballMatchImpl(String participantOne, String participantTwo, long startTime,
            Collection<? extends IBetEvent> events, String id, String league, BasketballGender gender, String country,
            Map<String, String> meta) {
        super(SportType.BASKETBALL, participantOne, participantTwo, startTime, events, id, league, gender, country, meta);
    }
}
