// Stand-in for the sibling org module's admin org operations: saves new orgs as temporary current rows (org, structure, sort code, four-layer rows).
package kd.hr.haos.business.service.adminorg;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.fourlayermodel.OrgTypeChangeOnly4BatchChang;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import standin.DataStore;
import standin.Types;

public class AdminOrgOpService {
    private static final AdminOrgOpService INSTANCE = new AdminOrgOpService();

    public static AdminOrgOpService getInstance() {
        return INSTANCE;
    }

    /**
     * Each org (id = its bo) becomes the temporary current row of its record (datastatus "-3",
     * initialised), with temporary current rows of its structure (long number under its parent's),
     * sort code and the four-layer rows of its type. Saving again updates them. Parents must be
     * saved before their children.
     */
    public void saveTemporary(DynamicObject[] orgs, long eventId, boolean checkParams) {
        for (DynamicObject given : orgs) {
            long bo = given.getLong("boid") != 0L ? given.getLong("boid") : given.getLong("id");
            DynamicObject org = new DynamicObject(Types.main(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()));
            HRDynamicObjectUtils.copy(given, org);
            org.set("id", bo);
            org.set("boid", bo);
            if (org.getString("structnumber").isEmpty()) {
                org.set("structnumber", String.valueOf(DataStore.nextId()));
            }
            if (org.getDate("bsed") == null) {
                org.set("bsed", org.getDate("establishmentdate") != null ? org.getDate("establishmentdate") : new Date());
            }
            if (!"0".equals(org.getString("enable"))) {
                org.set("enable", "1");
            }
            saveTemp(org, org);

            long parent = org.getLong("parentorg.boid") != 0L ? org.getLong("parentorg.boid") : org.getLong("parentorg.id");
            DynamicObject struct = rowOf(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), bo);
            DynamicObject parentStruct = parent == 0L ? null : currentRow(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), parent);
            struct.set("parentorg", parent == 0L ? null : orgRef(parent));
            struct.set("structlongnumber", parentStruct == null ? org.getString("structnumber")
                    : parentStruct.getString("structlongnumber") + "!" + org.getString("structnumber"));
            struct.set("level", parentStruct == null ? 1 : parentStruct.getInt("level") + 1);
            saveTemp(struct, org);

            DynamicObject sortCode = rowOf(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey(), bo);
            sortCode.set("index", org.getInt("index"));
            sortCode.set("sortcode", String.format("%05d", org.getInt("index")));
            saveTemp(sortCode, org);

            for (Map.Entry<String, List<String>> layer : OrgTypeChangeOnly4BatchChang.layersOf(AdminOrgType.getById(typeStdOf(org))).entrySet()) {
                DynamicObject row = rowOf(layer.getKey(), bo);
                for (String field : layer.getValue()) {
                    row.set(field, org.get(field));
                }
                saveTemp(row, org);
            }
        }
    }

    private static long typeStdOf(DynamicObject org) {
        DynamicObject type = DataStore.find("haos_adminorgtype", org.getLong("adminorgtype.id"));
        return type == null ? org.getLong("adminorgtype.adminorgtypestd.id") : type.getLong("adminorgtypestd.id");
    }

    private static DynamicObject orgRef(long bo) {
        return new DynamicObject(Types.main(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()), bo);
    }

    private static DynamicObject currentRow(String entity, long orgBo) {
        List<DynamicObject> rows = DataStore.select(entity, new QFilter("adminorg", "=", orgBo), new QFilter("iscurrentversion", "=", "1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The org's current row of the entity, or a new record for it. */
    private static DynamicObject rowOf(String entity, long orgBo) {
        DynamicObject row = currentRow(entity, orgBo);
        if (row == null) {
            long id = DataStore.nextId();
            row = new DynamicObject(Types.main(entity));
            row.set("id", id);
            row.set("boid", id);
            row.set("adminorg", orgRef(orgBo));
        }
        return row;
    }

    private static void saveTemp(DynamicObject row, DynamicObject org) {
        row.set("iscurrentversion", Boolean.TRUE);
        row.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
        row.set("initstatus", "2");
        row.set("enable", org.get("enable"));
        row.set("bsed", org.getDate("bsed"));
        row.set("bsled", org.getDate("bsled") != null ? org.getDate("bsled") : HisEffDateCommonService.getInstance().getDate2999(null));
        DataStore.save(row);
    }
}
