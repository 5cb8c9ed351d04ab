// Stand-in for the filter model library (almerix.model): one rule of a filter.
package almerix.model;

import java.io.Serializable;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;

/**
 * A filter rule. Rules travel as JSON: plain Jackson serialises a rule to an object whose {@value #RULE_TYPE_FIELD}
 * property (from {@link #getRuleType()}) names its class in a {@code JSonFilterRuleTypeMap}; the other properties
 * are bound back through a public no-arg constructor and setters. Rules have value equality.
 */
public interface IDataFilterRule extends Serializable {

    String RULE_TYPE_FIELD = "ruleType";

    String getRuleType();

    boolean isPassed(IBetMatch match, ISnapshot<?> snapshot);

    boolean isPassed(IBetEvent event, ISnapshot<?> snapshot);

    /** {@code record} may be null when the caller could not find it. */
    boolean isPassed(IBetRecord record, ISnapshot<?> snapshot);
}
