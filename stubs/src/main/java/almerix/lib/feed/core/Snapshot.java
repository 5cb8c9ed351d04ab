// Stand-in for the feed domain library (almerix.lib.feed): an immutable snapshot of matches, indexed by id and by sport.
package almerix.lib.feed.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.ISnapshot;
import almerix.lib.feed.api.SportType;

public class Snapshot<M extends IBetMatch> implements ISnapshot<M> {
    private final Map<String, M> byId;
    private final Map<SportType, Collection<M>> bySport;

    public Snapshot(Collection<M> matches) {
        this(ISnapshot.matchesBySport(matches));
    }

    public Snapshot(Map<SportType, Collection<M>> matchesBySport) {
        Map<String, M> ids = new LinkedHashMap<>();
        Map<SportType, Collection<M>> sports = new LinkedHashMap<>();
        matchesBySport.forEach((sport, ms) -> {
            List<M> copy = new ArrayList<>(ms);
            copy.forEach(m -> ids.put(m.id(), m));
            sports.put(sport, Collections.unmodifiableList(copy));
        });
        this.byId = Collections.unmodifiableMap(ids);
        this.bySport = Collections.unmodifiableMap(sports);
    }

    /** With createNewMatchIdMapping false the given map is adopted as the id index; the caller must not change it. */
    public Snapshot(Map<String, M> matchesById, boolean createNewMatchIdMapping) {
        this.byId = Collections.unmodifiableMap(createNewMatchIdMapping ? new LinkedHashMap<>(matchesById) : matchesById);
        Map<SportType, Collection<M>> sports = new LinkedHashMap<>();
        ISnapshot.matchesBySport(matchesById.values()).forEach((s, ms) -> sports.put(s, Collections.unmodifiableCollection(ms)));
        this.bySport = Collections.unmodifiableMap(sports);
    }

    @Override
    public Collection<M> matches() {
        return byId.values();
    }

    @Override
    public Collection<M> matches(SportType sport) {
        return bySport.getOrDefault(sport, Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    public <T extends M> Collection<T> matchesOfSport(SportType sport) {
        return (Collection<T>) matches(sport);
    }

    public Collection<SportType> sports() {
        return bySport.keySet();
    }

    @Override
    public M match(String id) {
        return byId.get(id);
    }
}
