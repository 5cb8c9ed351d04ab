// Stand-in for the filter model library (almerix.model): the (match id, event id) pair of one event.
package almerix.model.filterrules;

public class MatchEventId {

    private final String matchId;
    private final String eventId;

    public MatchEventId(String matchId, String eventId) {
        this.matchId = matchId;
        this.eventId = eventId;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getEventId() {
        return eventId;
    }

    @Override
    public String toString() {
        return matchId + "/" + eventId;
    }
}
