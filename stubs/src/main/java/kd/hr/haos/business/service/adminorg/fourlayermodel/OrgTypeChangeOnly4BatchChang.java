// Stand-in for the sibling org module's four-layer rules on an org type change: which group/company/department rows the org keeps, gains or ends.
package kd.hr.haos.business.service.adminorg.fourlayermodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import standin.Types;

public class OrgTypeChangeOnly4BatchChang {
    static final String GROUP = "haos_adminorggroup";
    static final String COMPANY = "haos_adminorgcompany";
    static final String DEPARTMENT = "haos_adminorgdepartment";

    /** The four-layer rows an org of the type has, with the org fields each row carries. */
    public static Map<String, List<String>> layersOf(AdminOrgType type) {
        Map<String, List<String>> layers = new LinkedHashMap<>();
        List<String> company = Arrays.asList("companytype", "industrytype");
        switch (type) {
            case GROUP:
                layers.put(GROUP, Arrays.asList("groupvision", "groupleader", "groupmission"));
                layers.put(COMPANY, company);
                break;
            case COMPANY:
                layers.put(COMPANY, company);
                break;
            case DEPARTMENT:
                layers.put(DEPARTMENT, Collections.singletonList("departmenttype"));
                break;
            default:
                break;
        }
        return layers;
    }

    public static class RuleEngine {
        /**
         * By entity name: for each layer of the new type, the org's row (its current one, or a new
         * one) enabled and filled from the org; for each layer only the old type had, its current
         * row disabled. Fields the org does not carry keep their stored values. The caller gives
         * the rows their effective range.
         */
        public static Map<String, DynamicObject> process(OrgInfoExpression expression) {
            DynamicObject org = expression.getCurOrg();
            long bo = org.getLong("boid") != 0L ? org.getLong("boid") : org.getLong("id");
            Map<String, List<String>> newLayers = layersOf(expression.getTypePair().getValue());
            Map<String, DynamicObject> result = new HashMap<>();
            for (String entity : layersOf(expression.getTypePair().getKey()).keySet()) {
                DynamicObject current = expression.currentRow(entity, bo);
                if (!newLayers.containsKey(entity) && current != null) {
                    DynamicObject ended = copy(entity, current);
                    ended.set("enable", "0");
                    result.put(entity, ended);
                }
            }
            for (Map.Entry<String, List<String>> layer : newLayers.entrySet()) {
                DynamicObject current = expression.currentRow(layer.getKey(), bo);
                DynamicObject row = current == null ? new DynamicObject(Types.main(layer.getKey())) : copy(layer.getKey(), current);
                if (current == null) {
                    row.set("adminorg", new DynamicObject(Types.main("haos_adminorgdetail"), bo));
                    row.set("initstatus", org.get("initstatus"));
                }
                for (String field : layer.getValue()) {
                    if (org.values().containsKey(field)) {
                        row.set(field, org.get(field));
                    }
                }
                row.set("enable", "1");
                result.put(layer.getKey(), row);
            }
            return result;
        }

        private static DynamicObject copy(String entity, DynamicObject row) {
            DynamicObject copy = new DynamicObject(Types.main(entity));
            HRDynamicObjectUtils.copy(row, copy);
            return copy;
        }
    }
}
