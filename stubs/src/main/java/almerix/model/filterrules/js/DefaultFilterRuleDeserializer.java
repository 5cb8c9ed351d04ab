// Stand-in for the filter model library (almerix.model): reads filter rules back from JSON.
package almerix.model.filterrules.js;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import almerix.model.IDataFilterRule;

/**
 * Parses the {@code "filterRules"} array of a JSON document: each element's {@code "ruleType"} tag selects the rule
 * class (first map that knows it), the remaining properties are bound to it. Thread-safe.
 */
public class DefaultFilterRuleDeserializer {

    public static final String FILTER_RULES_FIELD = "filterRules";

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<JSonFilterRuleTypeMap> typeMaps = new CopyOnWriteArrayList<>();

    public DefaultFilterRuleDeserializer(JSonFilterRuleTypeMap typeMap) {
        typeMaps.add(typeMap);
    }

    public void addTypeMapper(JSonFilterRuleTypeMap typeMap) {
        typeMaps.add(typeMap);
    }

    public Collection<IDataFilterRule> parse(String json) throws IOException {
        List<IDataFilterRule> rules = new ArrayList<>();
        for (JsonNode node : mapper.readTree(json).path(FILTER_RULES_FIELD)) {
            ObjectNode rule = (ObjectNode) node;
            String type = rule.path(IDataFilterRule.RULE_TYPE_FIELD).asText();
            rule.remove(IDataFilterRule.RULE_TYPE_FIELD);
            rules.add(mapper.treeToValue(rule, ruleClass(type)));
        }
        return rules;
    }

    private Class<? extends IDataFilterRule> ruleClass(String type) throws IOException {
        for (JSonFilterRuleTypeMap typeMap : typeMaps) {
            Class<? extends IDataFilterRule> cls = typeMap.ruleClass(type);
            if (cls != null) {
                return cls;
            }
        }
        throw new IOException("Unknown filter rule type: " + type);
    }
}
