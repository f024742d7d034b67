package kd.hr.homs.business.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import standin.DataStore;
import standin.Sql;

class SynOrgUnitTaskTest {
    private DynamicObject view;

    @BeforeEach
    void seed() {
        DataStore.reset();
        view = DataStore.insert("bos_org_viewschema", "id", 1L, "number", "01");
        platformOrg(1L, "Group", "G01", 0L, 1, false);
        platformOrg(2L, "Sales", "S01", 1L, 2, true);
        platformOrg(3L, "Finance", "F01", 1L, 2, true);
    }

    private void platformOrg(long id, String name, String number, long parent, int level, boolean leaf) {
        DynamicObject org = DataStore.insert("bos_adminorg", "id", id, "name", new LocaleString(name), "number", number,
                "status", "C", "modifytime", new Date());
        org.getDynamicObjectCollection("structure").addNew().set("view", view);
        org.getDynamicObjectCollection("structure").get(0).set("isfreeze", "0");
        DataStore.save(org);
        DataStore.insert("bos_adminorg_structure", "id", 100L + id, "org", org, "view", view, "isfreeze", "0",
                "parent", parent == 0L ? null : DataStore.find("bos_adminorg", parent), "level", level, "isleaf", leaf);
    }

    private static void run() {
        Map<String, Object> params = new HashMap<>(Collections.singletonMap("beforeDays", 1));
        new SynOrgUnitTask().execute(RequestContext.get(), params);
    }

    @Test
    void platformOrgsBecomeDifferenceRowsAndARenameIsSynced() {
        run();
        assertEquals(3, DataStore.all("homs_orgdifftemp").size());
        DynamicObject sales = DataStore.find("homs_orgdifftemp", 2L);
        assertEquals("Sales", sales.getString("name"));
        assertEquals(1L, sales.getLong("parentorg"));
        assertEquals(3, DataStore.all("homs_orgdiffstruct").size());
        String groupNumber = DataStore.select("homs_orgdiffstruct", new kd.bos.orm.query.QFilter("adminorg", "=", 1L)).get(0).getString("structlongnumber");
        String salesNumber = DataStore.select("homs_orgdiffstruct", new kd.bos.orm.query.QFilter("adminorg", "=", 2L)).get(0).getString("structlongnumber");
        assertTrue(salesNumber.startsWith(groupNumber + "!"), salesNumber);

        Sql.execute("insert into t_homs_orgdifftemp(fid, fintegrationdate) values (?, ?)", 2L, new Date());
        DynamicObject renamed = DataStore.find("bos_adminorg", 2L);
        renamed.set("name", new LocaleString("Sales East"));
        DataStore.save(renamed);
        DataStore.insert("bos_adminorg_structure", "id", 102L, "org", renamed, "view", view, "isfreeze", "0",
                "parent", DataStore.find("bos_adminorg", 1L), "level", 2, "isleaf", true);
        run();
        assertEquals("Sales East", DataStore.find("homs_orgdifftemp", 2L).getString("name"));
        assertEquals("Finance", DataStore.find("homs_orgdifftemp", 3L).getString("name"));
        assertEquals(3, DataStore.all("homs_orgdifftemp").size());
    }
}
