// Stand-in for the sibling org module's history entity keys: the entities that make up an admin org's versions.
package kd.hr.haos.business.service.adminorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum AdminOrgHisDynKey {
    ADMIN_ORG_KEY("haos_adminorgdetail"),
    ADMIN_STRUCT_KEY("haos_adminorgstruct"),
    ADMIN_SORT_KEY("haos_orgsortcode"),
    ADMIN_COMPANY_KEY("haos_adminorgcompany"),
    ADMIN_DEPARTMENT_KET("haos_adminorgdepartment"),
    ADMIN_GROUP_KEY("haos_adminorggroup");

    private final String dynKey;

    AdminOrgHisDynKey(String dynKey) {
        this.dynKey = dynKey;
    }

    public String getDynKey() {
        return dynKey;
    }

    /** The key of the entity, or null when the entity is none of them. */
    public static AdminOrgHisDynKey getDynKey(String entityNumber) {
        for (AdminOrgHisDynKey key : values()) {
            if (key.dynKey.equals(entityNumber)) {
                return key;
            }
        }
        return null;
    }

    public static List<AdminOrgHisDynKey> getOrgHisDynKeyList() {
        return new ArrayList<>(Arrays.asList(values()));
    }
}
