/*
 * Groups the per-sport builders for four levels of feed data: the snapshot, the event state, the
 * match, the event and the odds record. Each nested class extends a shared base builder and adds
 * only what its sport needs. `build()` turns the inherited fields and the sport's own fields into
 * that sport's immutable implementation. `mergeFrom` first lets the base copy the common fields,
 * then casts the source to the sport's type and copies the extra fields. Passing an object from
 * another sport therefore throws `ClassCastException`.
 */
package almerix.lib.sports.mutable;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetEventState;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.basketball.BasketballEventImpl;
import almerix.lib.feed.basketball.BasketballEventState;
import almerix.lib.feed.basketball.BasketballGender;
import almerix.lib.feed.basketball.BasketballMatch;
import almerix.lib.feed.basketball.BasketballMatchImpl;
import almerix.lib.feed.basketball.BasketballRecord;
import almerix.lib.feed.basketball.BasketballRecordImpl;
import almerix.lib.feed.basketball.BasketballSegment;
import almerix.lib.feed.soccer.LeagueType;
import almerix.lib.feed.soccer.SoccerEventImpl;
import almerix.lib.feed.soccer.SoccerEventState;
import almerix.lib.feed.soccer.SoccerEventType;
import almerix.lib.feed.soccer.SoccerGender;
import almerix.lib.feed.soccer.SoccerMatch;
import almerix.lib.feed.soccer.SoccerMatchImpl;
import almerix.lib.feed.soccer.SoccerRecord;
import almerix.lib.feed.soccer.SoccerRecordImpl;
import almerix.lib.feed.soccer.SoccerSegment;
import almerix.lib.feed.tennis.TennisEventImpl;
import almerix.lib.feed.tennis.TennisEventState;
import almerix.lib.feed.tennis.TennisEventType;
import almerix.lib.feed.tennis.TennisGender;
import almerix.lib.feed.tennis.TennisMatch;
import almerix.lib.feed.tennis.TennisMatchImpl;
import almerix.lib.feed.tennis.TennisRecord;
import almerix.lib.feed.tennis.TennisRecordImpl;
import almerix.lib.feed.tennis.TennisSegment;
import almerix.lib.sports.datastructure.IndexedSnapshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Builder {
  /**
   * Concrete subclass of the abstract snapshot builder with no behaviour of its own, so that a
   * snapshot builder can be created with `new`.
   */
  public static class Snapshot extends IndexedSnapshotBuilder {

    public Snapshot(IndexedSnapshot input) {
      super(input);
    }

    /**
     * With `copyPartitions` false the builder still takes every match from `input` but starts with
     * an empty partition map.
     */
    public Snapshot(IndexedSnapshot input, boolean copyPartitions) {
      super(input, copyPartitions);
    }

  }

  public static class EventState {
    /**
     * Soccer event-state builder: adds two scores, two card counts, the segment and a book
     * priority to the base fields.
     */
    public static class Soccer extends B2EventStateBuilder {

      private int hostScore;
      private int hostCard;
      public int guestScore;
      private int guestCard;
      private SoccerSegment segment;
      private int bookPriority;

      public Soccer(IBetEventState state) {
        super(state);
      }

      /**
       * Unlike the tennis and basketball states, the soccer state is built without the
       * `statsOne`/`statsTwo` pair. The argument order puts both scores before both card counts.
       */
      @Override
      public IBetEventState build() {
        return new SoccerEventState(duration, key, matchId, eventId, hostScore, guestScore,
            hostCard, guestCard, segment, bookPriority);
      }

      public void setHostScore(int hostScore) {
        this.hostScore = hostScore;
      }

      public void setHostCard(int hostCard) {
        this.hostCard = hostCard;
      }

      public void setGuestScore(int guestScore) {
        this.guestScore = guestScore;
      }

      public void setGuestCard(int guestCard) {
        this.guestCard = guestCard;
      }

      public void setSegment(SoccerSegment segment) {
        this.segment = segment;
      }

      public void setBookPriority(int bookPriority) {
        this.bookPriority = bookPriority;
      }

      /**
       * Full overwrite: every soccer field takes the source's value, including a null segment.
       * Contrast this with `merge` below.
       */
      @Override
      public void mergeFrom(IBetEventState state) {
        super.mergeFrom(state);
        SoccerEventState se = (SoccerEventState) state;
        setHostCard(se.hostCard());
        setGuestCard(se.guestCard());
        setHostScore(se.hostScore());
        setGuestScore(se.guestScore());
        setSegment(se.segment());
        setBookPriority(se.bookPriority());
      }

      /**
       * Beyond the base merge, this override only touches the segment. Scores, cards and book
       * priority are not copied here.
       */
      @Override
      public void merge(IBetEventState state) {
        super.merge(state);
        SoccerEventState se = (SoccerEventState) state;
        // keep the current segment when the incoming state carries none
        if (se.segment() != null) {
          setSegment(se.segment());
        }
      }
    }

    /**
     * Tennis event-state builder: adds set, game, segment and book priority.
     */
    public static class Tennis extends B2EventStateBuilder {

      private int set;
      private int game;
      private int bookPriority;
      private TennisSegment segment;

      public Tennis(IBetEventState state) {
        super(state);
      }

      @Override
      public IBetEventState build() {
        return new TennisEventState(statsOne, statsTwo, duration, key, matchId, eventId, set, game,
            segment, bookPriority);
      }

      public void setSet(int set) {
        this.set = set;
      }

      public void setGame(int game) {
        this.game = game;
      }

      public void setSegment(TennisSegment segment) {
        this.segment = segment;
      }

      public void setBookPriority(int bookPriority) {
        this.bookPriority = bookPriority;
      }

      /**
       * Overwrites all four tennis fields. Tennis has no `merge` override, so `merge` on it uses
       * only the base behaviour and never changes set, game or segment.
       */
      @Override
      public void mergeFrom(IBetEventState state) {
        super.mergeFrom(state);
        TennisEventState st = (TennisEventState) state;
        setSet(st.set());
        setGame(st.game());
        setSegment(st.segment());
        setBookPriority(st.bookPriority());
      }
    }

    /**
     * Basketball event-state builder: adds segment, a timeout flag and book priority.
     */
    public static class Basketball extends B2EventStateBuilder {

      private BasketballSegment segment;
      private boolean isTimeout;
      private int bookPriority;

      public Basketball(IBetEventState state) {
        super(state);
      }

      @Override
      public IBetEventState build() {
        return new BasketballEventState(statsOne, statsTwo, duration, key, matchId, eventId,
            segment, isTimeout, bookPriority);
      }

      public void setBookPriority(int bookPriority) {
        this.bookPriority = bookPriority;
      }

      public void setSegment(BasketballSegment segment) {
        this.segment = segment;
      }

      public void setTimeout(boolean isTimeout) {
        this.isTimeout = isTimeout;
      }

      /**
       * Copies segment, timeout flag and book priority verbatim after the base copy, with no null
       * check on the segment.
       */
      @Override
      public void mergeFrom(IBetEventState state) {
        super.mergeFrom(state);
        BasketballEventState be = (BasketballEventState) state;
        setSegment(be.segment());
        setTimeout(be.isTimeout());
        setBookPriority(be.bookPriority());
      }
    }

  }

  public static class Match {
    /**
     * Basketball match builder: adds gender and country to the base match fields.
     */
    public static class Basketball extends B2MatchBuilder {

      protected BasketballGender gender;
      protected String country;

      public Basketball(IBetMatch match, boolean cloneChildren) {
        super(match, cloneChildren);
      }

      public void setGender(BasketballGender gender) {
        this.gender = gender;
      }

      public void setCountry(String country) {
        this.country = country;
      }

      /**
       * `events.values()` passes the events held by the base builder's map. This means the new
       * match carries exactly the events present at the moment of the call.
       */
      @Override
      public IBetMatch build() {
        return new BasketballMatchImpl(p1, p2, startTime, events.values(), id, league, gender,
            country, meta);
      }

      /**
       * Base fields and children are merged first, then gender and country are overwritten, even
       * with null.
       */
      @Override
      public void mergeFrom(IBetMatch match, boolean cloneChildren) {
        super.mergeFrom(match, cloneChildren);
        BasketballMatch bm = (BasketballMatch) match;
        setGender(bm.gender());
        setCountry(bm.getCountry());
      }

    }

    /**
     * Tennis match builder. Its gender and country fields are package-private, unlike the
     * protected ones in the basketball builder.
     */
    public static class Tennis extends B2MatchBuilder {

      TennisGender gender;
      String country;

      public Tennis(IBetMatch match, boolean cloneChildren) {
        super(match, cloneChildren);
      }

      public void setGender(TennisGender gender) {
        this.gender = gender;
      }

      public void setCountry(String country) {
        this.country = country;
      }

      @Override
      public void mergeFrom(IBetMatch match, boolean cloneChildren) {
        super.mergeFrom(match, cloneChildren);
        TennisMatch tm = (TennisMatch) match;
        setGender(tm.gender());
        setCountry(tm.getCountry());
      }

      @Override
      public IBetMatch build() {
        return new TennisMatchImpl(p1, p2, startTime, events.values(), id, league, gender, country,
            meta);
      }
    }

    /**
     * Soccer match builder: adds league type, gender and country.
     */
    public static class Soccer extends B2MatchBuilder {

      LeagueType leagueType;
      SoccerGender gender;
      String country;

      public Soccer(IBetMatch match, boolean cloneChildren) {
        super(match, cloneChildren);
      }

      public void setLeagueType(LeagueType leagueType) {
        this.leagueType = leagueType;
      };

      public void setGender(SoccerGender gender) {
        this.gender = gender;
      }

      public void setCountry(String country) {
        this.country = country;
      }

      @Override
      public void mergeFrom(IBetMatch match, boolean cloneChildren) {
        super.mergeFrom(match, cloneChildren);
        SoccerMatch sm = (SoccerMatch) match;
        setLeagueType(sm.leagueType());
        setCountry(sm.getCountry());
        setGender(sm.gender());
      }

      /**
       * `SoccerMatchImpl` takes `meta` before the soccer-specific fields. This differs from the
       * basketball and tennis constructors, where `meta` comes last.
       */
      @Override
      public IBetMatch build() {
        return new SoccerMatchImpl(p1, p2, startTime, events.values(), id, league, meta, leagueType,
            gender, country);
      }
    }
  }

  public static class Event {

    /**
     * Tennis event builder. `build()` casts the inherited `type` to `TennisEventType`, so a
     * builder holding another sport's type fails only when built.
     */
    public static class Tennis extends B2EventBuilder {

      public Tennis(IBetEvent event, boolean cloneChildren) {
        super(event, cloneChildren);
      }

      @Override
      public IBetEvent build() {
        return new TennisEventImpl(id, records.values(), states.values(), matchId,
            (TennisEventType) type, meta);
      }
    }

    /**
     * Soccer event builder. Its `type` must be a `SoccerEventType`, or `build()` throws
     * `ClassCastException`.
     */
    public static class Soccer extends B2EventBuilder {

      public Soccer(IBetEvent event, boolean cloneChildren) {
        super(event, cloneChildren);
      }

      @Override
      public IBetEvent build() {
        return new SoccerEventImpl(id, records.values(), states.values(), matchId,
            (SoccerEventType) type, meta);
      }
    }

    /**
     * Basketball event builder. This is the only event builder that passes `type` on without a
     * cast.
     */
    public static class Basketball extends B2EventBuilder {

      public Basketball(IBetEvent event, boolean cloneChildren) {
        super(event, cloneChildren);
      }

      @Override
      public IBetEvent build() {
        return new BasketballEventImpl(id, records.values(), states.values(), matchId, type, meta);
      }
    }
  }

  public static class Record {
    /**
     * The three record builders pass the same inherited fields in the same order. They differ only
     * in the implementation class, and `build()` narrows the return type to the sport's record
     * interface.
     */
    public static class Tennis extends B2RecordBuilder {

      public Tennis(IBetRecord rec) {
        super(rec);
      }

      @Override
      public TennisRecord build() {
        return new TennisRecordImpl(matchId, eventId, id, oddType, lbType, timetype, sportbook,
            oddFormat, meta, rateOver, rateUnder, rateEqual, pivotValue, pivotType, pivotBias,
            rateOverId, rateUnderId, rateEqualId, isSwapped);
      }
    }

    public static class Soccer extends B2RecordBuilder {

      public Soccer(IBetRecord rec) {
        super(rec);
      }

      @Override
      public SoccerRecord build() {
        return new SoccerRecordImpl(matchId, eventId, id, oddType, lbType, timetype, sportbook,
            oddFormat, meta, rateOver, rateUnder, rateEqual, pivotValue, pivotType, pivotBias,
            rateOverId, rateUnderId, rateEqualId, isSwapped);
      }
    }

    public static class Basketball extends B2RecordBuilder {

      public Basketball(IBetRecord rec) {
        super(rec);
      }

      @Override
      public BasketballRecord build() {
        return new BasketballRecordImpl(matchId, eventId, id, oddType, lbType, timetype, sportbook,
            oddFormat, meta, rateOver, rateUnder, rateEqual, pivotValue, pivotType, pivotBias,
            rateOverId, rateUnderId, rateEqualId, isSwapped);
      }
    }
  }

  private static Logger log = LoggerFactory.getLogger(Builder.class);
}
