// Stand-in for the filter model library (almerix.model): maps a rule's JSON "ruleType" tag to its class.
package almerix.model.filterrules.js;

import almerix.model.IDataFilterRule;

public interface JSonFilterRuleTypeMap {

    /** @return the rule class for that tag, or null when this map does not know it */
    Class<? extends IDataFilterRule> ruleClass(String ruleType);
}
