// Stand-in for the feed domain library (almerix.lib.feed): shared base of the two-participant sport matches.
package almerix.lib.feed.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.SportType;
import almerix.lib.feed.api.twoside.IB2Match;

/** Keeps the events collection it is given (decoders add to it afterwards); G is the sport's gender enum. */
public abstract class AbstractMatch<G> extends FeedValue implements IB2Match {
    private final SportType sportType;
    private final String participantOne;
    private final String participantTwo;
    private final long startTime;
    private final Collection<? extends IBetEvent> events;
    private final String id;
    private final String league;
    private final G gender;
    private final String country;
    private final Map<String, String> meta;

    protected AbstractMatch(SportType sportType, String participantOne, String participantTwo, long startTime,
            Collection<? extends IBetEvent> events, String id, String league, G gender, String country,
            Map<String, String> meta) {
        this.sportType = sportType;
        this.participantOne = participantOne;
        this.participantTwo = participantTwo;
        this.startTime = startTime;
        this.events = events == null ? List.of() : events;
        this.id = id;
        this.league = league;
        this.gender = gender;
        this.country = country;
        this.meta = meta == null ? Map.of() : meta;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String participantOne() {
        return participantOne;
    }

    @Override
    public String participantTwo() {
        return participantTwo;
    }

    @Override
    public long startTime() {
        return startTime;
    }

    @Override
    public String league() {
        return league;
    }

    @Override
    public String getCountry() {
        return country;
    }

    public G gender() {
        return gender;
    }

    @Override
    public SportType sportType() {
        return sportType;
    }

    @Override
    public Map<String, String> meta() {
        return Collections.unmodifiableMap(meta);
    }

    @Override
    public Collection<? extends IBetEvent> events() {
        return Collections.unmodifiableCollection(events);
    }

    @Override
    protected Object[] values() {
        return new Object[] {id, participantOne, participantTwo, startTime, league, gender, country, meta,
                new HashSet<>(events)};
    }
}
