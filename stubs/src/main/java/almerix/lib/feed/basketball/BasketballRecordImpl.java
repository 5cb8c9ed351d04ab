// Stand-in for the feed domain library (almerix.lib.feed): the basketball odd value class.
package almerix.lib.feed.basketball;

import java.util.Map;

import almerix.lib.feed.api.LBType;
import almerix.lib.feed.api.OddFormat;
import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.TimeType;
import almerix.lib.feed.api.twoside.PivotBias;
import almerix.lib.feed.api.twoside.PivotType;
import almerix.lib.feed.core.AbstractRecord;

public class BasketballRecordImpl extends AbstractRecord implements BasketballRecord {

    public BasketballRecordImpl(String matchId, String eventId, long id, OddType oddType, LBType lbType, TimeType timeType,
            String source, OddFormat oddFormat, Map<String, String> meta, float rateOver, float rateUnder, float rateEqual,
            float pivotValue, PivotType pivotType, PivotBias pivotBias, String rateOverId, String rateUnderId,
            String rateEqualId, boolean isSwapped) {
        super(matchId, eventId, id, oddType, lbType, timeType, source, oddFormat, meta, rateOver, rateUnder, rateEqual,
                pivotValue, pivotType, pivotBias, rateOverId, rateUnderId, rateEqualId, isSwapped);
    }
}
