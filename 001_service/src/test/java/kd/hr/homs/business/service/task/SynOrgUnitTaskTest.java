/*
 * Drives the sync task that copies platform admin orgs into difference rows and difference
 * structure rows. The seed builds a group with two child orgs. Each org has a structure entry on
 * the org itself and a separate structure row giving its parent, level and leaf flag. One test
 * runs the task twice to show that a rename replaces the copied name without adding rows. The
 * other makes the second run throw and checks that the first run's rows are left as they were.
 */
package kd.hr.homs.business.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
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

class SynOrgUnitTaskTest {
    /**
     * The single view schema shared by every org and structure row these tests insert.
     */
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
        // The org's own structure entry is linked to the view and marked unfrozen; the second test
        // later sets this flag to "1" for one org.
        org.getDynamicObjectCollection("structure").addNew().set("view", view);
        org.getDynamicObjectCollection("structure").get(0).set("isfreeze", "0");
        DataStore.save(org);
        // Structure row ids are offset by 100, so org 2 gets row 102; the tests reuse id 102 when
        // they insert a new structure row for Sales.
        DataStore.insert("bos_adminorg_structure", "id", 100L + id, "org", org, "view", view, "isfreeze", "0",
                "parent", parent == 0L ? null : DataStore.find("bos_adminorg", parent), "level", level, "isleaf", leaf);
    }

    private static void run() {
        // A one-day look-back; the archive org in the second test is dated ten days back, well
        // outside it.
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
        // The child's structure long number has to begin with the parent's followed by "!", so the
        // path runs from the group down to Sales.
        assertTrue(salesNumber.startsWith(groupNumber + "!"), salesNumber);

        DynamicObject renamed = DataStore.find("bos_adminorg", 2L);
        renamed.set("name", new LocaleString("Sales East"));
        DataStore.save(renamed);
        DataStore.insert("bos_adminorg_structure", "id", 102L, "org", renamed, "view", view, "isfreeze", "0",
                "parent", DataStore.find("bos_adminorg", 1L), "level", 2, "isleaf", true);
        // A second run after the rename; the counts below staying at three show that rows are
        // updated in place, not added.
        run();
        assertEquals("Sales East", DataStore.find("homs_orgdifftemp", 2L).getString("name"));
        assertEquals("Finance", DataStore.find("homs_orgdifftemp", 3L).getString("name"));
        assertEquals(3, DataStore.all("homs_orgdifftemp").size());
        assertEquals(3, DataStore.all("homs_orgdiffstruct").size());
    }

    @Test
    void aRunThatFailsHalfwayLeavesNoneOfItsWrites() {
        // a frozen platform org, unchanged for ten days, which the first run leaves out
        platformOrg(5L, "Archive", "A01", 1L, 2, false);
        DynamicObject archive = DataStore.find("bos_adminorg", 5L);
        archive.getDynamicObjectCollection("structure").get(0).set("isfreeze", "1");
        // 10 × 24 × 3600 × 1000 = 864,000,000 ms, ten days back, far beyond the one-day window
        // passed to the task.
        archive.set("modifytime", new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
        DataStore.save(archive);
        run();
        // a new org under the group, and Sales moved under a new org below the frozen one, which is not synced
        platformOrg(4L, "Legal", "L01", 1L, 2, true);
        platformOrg(9L, "Branch", "B01", 5L, 3, false);
        DynamicObject sales = DataStore.find("bos_adminorg", 2L);
        sales.set("modifytime", new Date());
        DataStore.save(sales);
        DataStore.insert("bos_adminorg_structure", "id", 102L, "org", sales, "view", view, "isfreeze", "0",
                "parent", DataStore.find("bos_adminorg", 9L), "level", 4, "isleaf", true);

        // After the throw, Legal, a valid new org, must be absent and Sales must keep parent 1, so
        // none of the failed run's writes survive.
        assertThrows(RuntimeException.class, SynOrgUnitTaskTest::run);
        assertFalse(DataStore.exists("homs_orgdifftemp", 4L));
        assertEquals(1L, DataStore.find("homs_orgdifftemp", 2L).getLong("parentorg"));
        assertEquals(3, DataStore.all("homs_orgdiffstruct").size());
    }
}
