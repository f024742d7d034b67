/*
 * Covers the position bill form opened from the tree list: the defaults a new bill takes, editing
 * an existing position under the modify lock, and the filters the pick lists apply. New bills come
 * from Positions.newBill on org 100000. Existing positions open through the name link and
 * Positions.last. The store is reset before each test, and the expected bill numbers start at
 * POSITIONBILL-000001 in each one.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

class PositionBillEditTest {

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    private static DynamicObject current(String name) {
        // Takes the first current row with the given name.
        return DataStore.select("hbpm_positionhr", new QFilter("name", "=", name), new QFilter("iscurrentversion", "=", "1")).get(0);
    }

    @Test
    void aNewBillTakesTheTreeOrgAndLeadsAnOrgWithoutPositions() {
        ListView tree = Positions.openTree();
        BaseView first = Positions.newBill(tree, "100000");
        assertEquals("homs_positionbill", first.getFormId());
        // The new bill takes the tree's org 100000 both as adminorg and as org.
        assertEquals(100000L, first.getModel().getDataEntity().getLong("adminorg.id"));
        assertEquals(100000L, first.getModel().getDataEntity().getLong("org.id"));
        // The first position in an org that has no positions yet is marked leader with "1".
        assertEquals("1", first.getModel().getValue("isleader"));
        assertEquals("POSITIONBILL-000001", first.getModel().getValue("number"));
        // The number is generated, and its field is disabled on the form.
        assertEquals(Boolean.FALSE, first.enabled.get("number"));
        first.getModel().setValue("name", "Head");
        first.getModel().setValue("bsed", Positions.day(0));
        // After this save the org is no longer empty, so the second bill is not leader and takes
        // the next number, 000002.
        assertTrue(first.invokeOperation("save").isSuccess());

        BaseView second = Positions.newBill(tree, "100000");
        assertFalse("1".equals(second.getModel().getValue("isleader")));
        assertEquals("POSITIONBILL-000002", second.getModel().getValue("number"));
    }

    @Test
    void aPositionOpensFromTheListAndIsModifiedUnderItsLock() {
        ListView tree = Positions.openTree();
        Positions.add(tree, "100000", "Clerk", Positions.day(0), 0L);
        DynamicObject clerk = current("Clerk");
        tree.refresh();
        tree.clickLink("name", clerk.getPkValue());
        BaseView view = Positions.last(tree);
        assertEquals("Clerk", view.getModel().getDataEntity().getLocaleString("name").getLocaleValue());
        assertEquals(Boolean.TRUE, view.visible.get("propertychange"));
        assertEquals(Boolean.TRUE, view.visible.get("reportchange"));
        assertEquals("Clerk（POSITIONBILL-000001）-集团（100000）", view.getFormShowParameter().getCustomParam("caption"));

        // modify takes the lock on the first view; its result is not checked here.
        view.invokeOperation("modify");
        tree.clickLink("name", clerk.getPkValue());
        BaseView other = Positions.last(tree);
        // A second view of the same position cannot modify while the first view holds the lock.
        assertFalse(other.invokeOperation("modify").isSuccess());
        assertEquals("locked", other.notifications.get(other.notifications.size() - 1));

        view.getModel().setValue("name", "Senior clerk");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.isSuccess());
        // Saving under modify changes the existing version in place: there is still one versioned
        // row, now renamed, and the current row is renamed too.
        List<DynamicObject> versions = DataStore.select("hbpm_positionhr", new QFilter("boid", "=", clerk.getLong("boid")), new QFilter("iscurrentversion", "=", "0"));
        assertEquals(1, versions.size());
        assertEquals("Senior clerk", versions.get(0).getString("name"));
        assertEquals("Senior clerk", current("Senior clerk").getString("name"));
        // Closing the first view releases the lock, so the other view's modify now succeeds.
        view.close();
        assertTrue(other.invokeOperation("modify").isSuccess());
    }

    /** The rows of the entity that the pick list shown offers. */
    private static List<Object> offered(ListShowParameter list, String entity) {
        List<Object> ids = new ArrayList<>();
        // Applies the pick list's own QFilters to the entity's rows, so the result is what the
        // list would show.
        for (DynamicObject row : DataStore.select(entity, list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    private static void reportType(long id, long teamType) {
        // Builds the report type by hand so the id used in the assertions is fixed. Its
        // orgteamtype collection holds one team type.
        DynamicObject type = new DynamicObject(standin.Types.main("hbpm_reportcoreltype"));
        type.set("id", id);
        type.set("enable", "1");
        type.getDynamicObjectCollection("orgteamtype").addNew().set("fbasedataid", teamType);
        DataStore.save(type);
    }

    @Test
    void pickListsAreFilteredAsThePluginsSay() {
        DataStore.insert("bd_country", "id", 1L, "name", "A");
        DataStore.insert("bd_country", "id", 2L, "name", "B");
        // Each country has one admin division: 11 under country 1 and 21 under country 2.
        DataStore.insert("bd_admindivision", "id", 11L, "country", 1L, "enable", "1");
        DataStore.insert("bd_admindivision", "id", 21L, "country", 2L, "enable", "1");
        // The two work roles differ only in rolesourcetype.
        DataStore.insert("hbpm_workroles", "id", 31L, "rolesourcetype", 1010L, "enable", "1");
        DataStore.insert("hbpm_workroles", "id", 32L, "rolesourcetype", 1020L, "enable", "1");
        // Report types 1010 and 1020 carry team type 1010; type 1030 carries team type 1020.
        reportType(1010L, 1010L);
        reportType(1020L, 1010L);
        reportType(1030L, 1020L);
        BaseView bill = Positions.newBill(Positions.openTree(), "100000");

        bill.getModel().setValue("countryregion", 2L);
        // With country 2 chosen, the city list offers only division 21.
        assertEquals(java.util.Collections.singletonList((Object) 21L), offered(bill.beforeF7Select("city", -1), "bd_admindivision"));
        // The target work role list of entry row 0 offers only role 31, whose rolesourcetype is
        // 1010.
        assertEquals(java.util.Collections.singletonList((Object) 31L), offered(bill.beforeF7Select("targetworkrole", 0), "hbpm_workroles"));
        // Only report type 1020 is offered, even though 1010 has the same team type.
        assertEquals(java.util.Collections.singletonList((Object) 1020L), offered(bill.beforeF7Select("reporttype", 0), "hbpm_reportcoreltype"));
    }
}
