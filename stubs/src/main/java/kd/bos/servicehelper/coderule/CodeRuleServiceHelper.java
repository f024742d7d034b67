// Stand-in for the platform's number rules: every entity has a rule whose numbers count up (ENTITY-000001, ...).
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new ConcurrentHashMap<>();

    static {
        DataStore.onReset(COUNTERS::clear);
    }

    /**
     * Always true here; the platform reports whether a number rule is configured.
     */
    public static boolean isExist(String entityName, DynamicObject dataEntity, String orgId) {
        return true;
    }

    /**
     * Always true here; the platform takes this from the rule.
     */
    public static boolean isModifiable(String entityName, DynamicObject dataEntity, String orgId) {
        return true;
    }

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        int n = COUNTERS.merge(entityName, 1, Integer::sum);
        String prefix = entityName.substring(entityName.indexOf('_') + 1).toUpperCase();
        return String.format("%s-%06d", prefix, n);
    }

    public static String[] getBatchNumber(String entityName, DynamicObject dataEntity, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entityName, dataEntity, orgId);
        }
        return numbers;
    }
}
