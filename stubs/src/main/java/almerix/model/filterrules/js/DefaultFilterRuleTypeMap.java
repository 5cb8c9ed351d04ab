// Stand-in for the filter model library (almerix.model): the built-in rule types.
package almerix.model.filterrules.js;

import java.util.Map;

import almerix.model.IDataFilterRule;
import almerix.model.filterrules.MatchIdFilterRule;

public final class DefaultFilterRuleTypeMap implements JSonFilterRuleTypeMap {

    private static final DefaultFilterRuleTypeMap INSTANCE = new DefaultFilterRuleTypeMap();

    private final Map<String, Class<? extends IDataFilterRule>> types =
            Map.of(MatchIdFilterRule.RULE_TYPE, MatchIdFilterRule.class);

    private DefaultFilterRuleTypeMap() {
    }

    public static DefaultFilterRuleTypeMap instance() {
        return INSTANCE;
    }

    @Override
    public Class<? extends IDataFilterRule> ruleClass(String ruleType) {
        return types.get(ruleType);
    }
}
