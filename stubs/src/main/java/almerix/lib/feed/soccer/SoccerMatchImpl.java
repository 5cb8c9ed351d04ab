// Stand-in for the feed domain library (almerix.lib.feed): the soccer match value class.
package almerix.lib.feed.soccer;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.core.AbstractMatch;

public class SoccerMatchImpl extends AbstractMatch<SoccerGender> implements SoccerMatch {
    private final LeagueType leagueType;

    public SoccerMatchImpl(String participantOne, String participantTwo, long startTime,
            Collection<? extends IBetEvent> events, String id, String league, Map<String, String> meta,
            LeagueType leagueType, SoccerGender gender, String country) {
        super(SportType.SOCCER, participantOne, participantTwo, startTime, events, id, league, gender, country, meta);
        this.leagueType = leagueType;
    }

    @Override
    public LeagueType leagueType() {
        return leagueType;
    }

    @Override
    protected Object[] values() {
        return ArrayUtils.add(super.values(), leagueType);
    }
}
