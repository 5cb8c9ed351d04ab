/*
 * Holds every field of a two-sided odds record, filled from an IB2Record by the constructor:
 * identity, odd, lay/back and time types, source, format, the over, under and equal rates with
 * their ids, pivot data and a swapped flag. merge then applies a later update of the same record
 * to this state. It always overwrites the three rates, but replaces a rate id only when the update
 * carries a non-empty one, and leaves identity, types, pivot and meta as they were.
 */
package almerix.lib.sports.mutable;

import java.util.Map;

import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.LBType;
import almerix.lib.feed.api.OddFormat;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.TimeType;
import almerix.lib.feed.api.twoside.IB2Record;
import almerix.lib.feed.api.twoside.PivotBias;
import almerix.lib.feed.api.twoside.PivotType;

public abstract class B2RecordBuilder implements IBetRecordBuilder {
    protected String eventId;
    protected String matchId;
    protected long id;
    protected OddType oddType;
    protected LBType lbType;
    protected TimeType timetype;
    /**
     * Filled from the record's source(), the same value the event builder's reset compares with a
     * partition key's source.
     */
    protected String sportbook;
    protected Map<String, String> meta;
    protected OddFormat oddFormat;
    protected float rateOver;
    protected float rateUnder;
    protected float rateEqual;
    protected float pivotValue;
    protected PivotType pivotType;
    protected PivotBias pivotBias;
    protected String rateOverId;
    protected String rateUnderId;
    protected String rateEqualId;
    protected boolean isSwapped;

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOddType(OddType oddType) {
        this.oddType = oddType;
    }

    public void setLbType(LBType lbType) {
        this.lbType = lbType;
    }

    public void setTimetype(TimeType timetype) {
        this.timetype = timetype;
    }

    public void setSportbook(String sportbook) {
        this.sportbook = sportbook;
    }

    public void setMeta(Map<String, String> meta) {
        this.meta = meta;
    }

    public void setOddFormat(OddFormat oddFormat) {
        this.oddFormat = oddFormat;
    }

    public void setRateOver(float rateOver) {
        this.rateOver = rateOver;
    }

    public void setRateUnder(float rateUnder) {
        this.rateUnder = rateUnder;
    }

    public void setRateEqual(float rateEqual) {
        this.rateEqual = rateEqual;
    }

    public void setPivotValue(float pivotValue) {
        this.pivotValue = pivotValue;
    }

    public void setPivotType(PivotType pivotType) {
        this.pivotType = pivotType;
    }

    public void setPivotBias(PivotBias pivotBias) {
        this.pivotBias = pivotBias;
    }

    public void setRateOverId(String rateOverId) {
        this.rateOverId = rateOverId;
    }

    public void setRateUnderId(String rateUnderId) {
        this.rateUnderId = rateUnderId;
    }

    public void setRateEqualId(String rateEqualId) {
        this.rateEqualId = rateEqualId;
    }

    public void setSwapped(boolean isSwapped) {
        this.isSwapped = isSwapped;
    }

    /**
     * A full overwrite of every field; meta is assigned by reference, not copied. Anything other
     * than an IB2Record is rejected with IllegalArgumentException.
     */
    public void mergeFrom(IBetRecord record) {
        if (!(record instanceof IB2Record)) {
            throw new IllegalArgumentException("Expected record for IB2Builder is IB2Record");
        }
        IB2Record rec = (IB2Record) record;
        eventId = rec.eventId();
        matchId = rec.matchId();
        id = rec.id();
        oddType = rec.oddType();
        lbType = rec.lbType();
        timetype = rec.timeType();
        sportbook = rec.source();
        meta = rec.meta();
        oddFormat = rec.oddFormat();
        rateOver = rec.rateOver();
        rateUnder = rec.rateUnder();
        rateEqual = rec.rateEqual();
        pivotValue = rec.pivotValue();
        pivotType = rec.pivotType();
        pivotBias = rec.pivotBias();
        rateOverId = rec.rateOverId();
        rateUnderId = rec.rateUnderId();
        rateEqualId = rec.rateEqualId();
        isSwapped = rec.isSwapped();

    }

    public B2RecordBuilder(IBetRecord rec) {
        mergeFrom(rec);
    }

    @Override
    public void merge(IBetRecord rec) {

        // The cast is unchecked, so a record that is not an IB2Record throws ClassCastException
        // here rather than the IllegalArgumentException of mergeFrom.
        IB2Record b2Rec = (IB2Record) rec;
        // Rates are always replaced, including by zero.
        setRateOver(b2Rec.rateOver());
        setRateUnder(b2Rec.rateUnder());
        setRateEqual(b2Rec.rateEqual());
        // A null or empty id keeps the previous one: with a stored rateOverId "a", an update
        // carrying "" leaves "a", while one carrying "b" sets "b".
        if (b2Rec.rateOverId() != null && !b2Rec.rateOverId().isEmpty()) {
            setRateOverId(b2Rec.rateOverId());
        }

        if (b2Rec.rateUnderId() != null && !b2Rec.rateUnderId().isEmpty()) {
            setRateUnderId(b2Rec.rateUnderId());
        }
        // The equal-outcome id follows the same rule, so an update without it keeps the id from
        // mergeFrom.
        if (b2Rec.rateEqualId() != null && !b2Rec.rateEqualId().isEmpty()) {
            setRateEqualId(b2Rec.rateEqualId());
        }

    }


}
