// Stand-in for the feed domain library (almerix.lib.feed): shared base of the two-sided sport records (odds).
package almerix.lib.feed.core;

import java.util.Map;

import almerix.lib.feed.api.LBType;
import almerix.lib.feed.api.OddFormat;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.TimeType;
import almerix.lib.feed.api.twoside.IB2Record;
import almerix.lib.feed.api.twoside.PivotBias;
import almerix.lib.feed.api.twoside.PivotType;

public abstract class AbstractRecord extends FeedValue implements IB2Record {
    private final String matchId;
    private final String eventId;
    private final long id;
    private final OddType oddType;
    private final LBType lbType;
    private final TimeType timeType;
    private final String source;
    private final OddFormat oddFormat;
    private final Map<String, String> meta;
    private final float rateOver;
    private final float rateUnder;
    private final float rateEqual;
    private final float pivotValue;
    private final PivotType pivotType;
    private final PivotBias pivotBias;
    private final String rateOverId;
    private final String rateUnderId;
    private final String rateEqualId;
    private final boolean swapped;

    protected AbstractRecord(String matchId, String eventId, long id, OddType oddType, LBType lbType,
            TimeType timeType, String source, OddFormat oddFormat, Map<String, String> meta, float rateOver,
            float rateUnder, float rateEqual, float pivotValue, PivotType pivotType, PivotBias pivotBias,
            String rateOverId, String rateUnderId, String rateEqualId, boolean swapped) {
        this.matchId = matchId;
        this.eventId = eventId;
        this.id = id;
        this.oddType = oddType;
        this.lbType = lbType;
        this.timeType = timeType;
        this.source = source;
        this.oddFormat = oddFormat;
        this.meta = meta == null ? Map.of() : meta;
        this.rateOver = rateOver;
        this.rateUnder = rateUnder;
        this.rateEqual = rateEqual;
        this.pivotValue = pivotValue;
        this.pivotType = pivotType;
        this.pivotBias = pivotBias;
        this.rateOverId = rateOverId;
        this.rateUnderId = rateUnderId;
        this.rateEqualId = rateEqualId;
        this.swapped = swapped;
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public String matchId() {
        return matchId;
    }

    @Override
    public String eventId() {
        return eventId;
    }

    @Override
    public String source() {
        return source;
    }

    @Override
    public OddType oddType() {
        return oddType;
    }

    @Override
    public LBType lbType() {
        return lbType;
    }

    @Override
    public OddFormat oddFormat() {
        return oddFormat;
    }

    @Override
    public TimeType timeType() {
        return timeType;
    }

    @Override
    public Map<String, String> meta() {
        return meta;
    }

    @Override
    public float rateOver() {
        return rateOver;
    }

    @Override
    public float rateUnder() {
        return rateUnder;
    }

    @Override
    public float rateEqual() {
        return rateEqual;
    }

    @Override
    public String rateOverId() {
        return rateOverId;
    }

    @Override
    public String rateUnderId() {
        return rateUnderId;
    }

    @Override
    public String rateEqualId() {
        return rateEqualId;
    }

    @Override
    public float pivotValue() {
        return pivotValue;
    }

    @Override
    public PivotType pivotType() {
        return pivotType;
    }

    @Override
    public PivotBias pivotBias() {
        return pivotBias;
    }

    @Override
    public boolean isSwapped() {
        return swapped;
    }

    @Override
    protected Object[] values() {
        return new Object[] {matchId, eventId, id, source, oddType, lbType, timeType, oddFormat, meta, rateOver,
                rateUnder, rateEqual, pivotValue, pivotType, pivotBias, rateOverId, rateUnderId, rateEqualId, swapped};
    }
}
