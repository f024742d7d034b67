// Stand-in for the HR multi-entity import configuration: per import template, the key fields and query fields of each entity (hrcs_multientitytmpl rows in the store).
package kd.hr.hbp.business.multimpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/**
 * A template is a hrcs_multientitytmpl row (number = the template code) whose entry
 * "entryentity" has one row per entity: entitynumber, keyfields and selectfields (comma
 * separated field names).
 */
public class MultiConfigService {
    private static final String TEMPLATE = "hrcs_multientitytmpl";

    /** Per entity of the template, the fields that identify an existing row; empty for an unknown template. */
    public static Map<String, Set<String>> queryMultiConfig(String templateCode) {
        Map<String, Set<String>> result = new HashMap<>();
        for (DynamicObject row : entityRows(templateCode)) {
            result.put(row.getString("entitynumber"), new LinkedHashSet<>(split(row.getString("keyfields"))));
        }
        return result;
    }

    /** The fields to query for the entity of the template, or null when it has none. */
    public static String getSelectFieldsByTemplateCode(String templateCode, String entityNumber) {
        for (DynamicObject row : entityRows(templateCode)) {
            if (entityNumber != null && entityNumber.equals(row.getString("entitynumber"))) {
                return String.join(",", split(row.getString("selectfields")));
            }
        }
        return null;
    }

    private static List<DynamicObject> entityRows(String templateCode) {
        List<DynamicObject> templates = DataStore.select(TEMPLATE, new QFilter("number", "=", templateCode));
        return templates.isEmpty() ? Arrays.<DynamicObject>asList() : templates.get(0).getDynamicObjectCollection("entryentity");
    }

    private static List<String> split(String fields) {
        List<String> names = new ArrayList<>();
        for (String f : fields == null ? new String[0] : fields.split(",")) {
            if (!f.trim().isEmpty()) {
                names.add(f.trim());
            }
        }
        return names;
    }
}
