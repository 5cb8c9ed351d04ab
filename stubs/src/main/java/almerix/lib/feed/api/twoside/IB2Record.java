// Stand-in for the feed domain library (almerix.lib.feed): a two-sided odd: over/under/equal rates around a pivot.
package almerix.lib.feed.api.twoside;

import java.util.Arrays;
import java.util.List;

import almerix.lib.feed.api.IBetRecord;

public interface IB2Record extends IBetRecord {
    float rateOver();

    float rateUnder();

    float rateEqual();

    String rateOverId();

    String rateUnderId();

    String rateEqualId();

    float pivotValue();

    PivotType pivotType();

    PivotBias pivotBias();

    boolean isSwapped();

    /** [rateOver, rateUnder, rateEqual]. */
    @Override
    default List<Float> rates() {
        return Arrays.asList(rateOver(), rateUnder(), rateEqual());
    }

    /** [rateOverId, rateUnderId, rateEqualId]; entries may be null. */
    @Override
    default List<String> rateIds() {
        return Arrays.asList(rateOverId(), rateUnderId(), rateEqualId());
    }
}
