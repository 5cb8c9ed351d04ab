// Stand-in for the filter model library (almerix.model): the one concrete rule, keeping the listed matches.
package almerix.model.filterrules;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;
import almerix.model.IDataFilterRule;

/**
 * Keeps the matches whose ids it lists, with all their events and records.
 * JSON: {@code {"matchIds":["m1","m2"],"ruleType":"matchIds"}}.
 */
public class MatchIdFilterRule implements IDataFilterRule {

    private static final long serialVersionUID = 1L;
    public static final String RULE_TYPE = "matchIds";

    private Set<String> matchIds = new TreeSet<>();

    public MatchIdFilterRule() {
    }

    public MatchIdFilterRule(Collection<String> matchIds) {
        setMatchIds(matchIds);
    }

    public Set<String> getMatchIds() {
        return matchIds;
    }

    public void setMatchIds(Collection<String> matchIds) {
        this.matchIds = new TreeSet<>(matchIds);
    }

    @Override
    public String getRuleType() {
        return RULE_TYPE;
    }

    @Override
    public boolean isPassed(IBetMatch match, ISnapshot<?> snapshot) {
        return match != null && matchIds.contains(match.id());
    }

    @Override
    public boolean isPassed(IBetEvent event, ISnapshot<?> snapshot) {
        return event != null && matchIds.contains(event.matchId());
    }

    @Override
    public boolean isPassed(IBetRecord record, ISnapshot<?> snapshot) {
        return record != null && matchIds.contains(record.matchId());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MatchIdFilterRule && matchIds.equals(((MatchIdFilterRule) o).matchIds);
    }

    @Override
    public int hashCode() {
        return matchIds.hashCode();
    }

    @Override
    public String toString() {
        return RULE_TYPE + matchIds;
    }
}
