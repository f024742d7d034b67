/*
 * Exercises the two change operations on a position bill opened from the position tree list, and
 * the versions they store in hbpm_positionhr. A position is added with Positions.add, and its bill
 * is opened through the name link. A change is started with a toolbar operation and committed with
 * dochange. Rows with iscurrentversion 1 are the current rows; rows with 0 are the dated versions
 * that share a boid. The helpers current and versions select these two kinds of row.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

class PositionBillChangeTest {

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    private static DynamicObject current(String name) {
        // Takes the first current row with the given name; an index error results if there is
        // none.
        return DataStore.select("hbpm_positionhr", new QFilter("name", "=", name), new QFilter("iscurrentversion", "=", "1")).get(0);
    }

    private static List<DynamicObject> versions(long boid) {
        // Returns only the versioned rows for the boid; the current row is left out.
        return DataStore.select("hbpm_positionhr", new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "0"));
    }

    /** The position opened from the list, its change started with the toolbar operation. */
    private static BaseView startChange(ListView tree, DynamicObject position, String change) {
        // The list is refreshed before the link is clicked because the position was added after
        // the tree was loaded.
        tree.refresh();
        tree.clickLink("name", position.getPkValue());
        BaseView bill = Positions.last(tree);
        // Starting the change must succeed on its own; the change is stored only by dochange.
        assertTrue(bill.invokeOperation(change).isSuccess());
        return bill;
    }

    @Test
    void aPropertyChangeIsStoredAsANewVersionFromToday() {
        ListView tree = Positions.openTree();
        Positions.add(tree, "100000", "Clerk", Positions.day(-10), 0L);
        DynamicObject clerk = current("Clerk");
        BaseView bill = startChange(tree, clerk, "propertychange");
        // A property change starts dated today, whatever start date the position has.
        assertEquals(Positions.day(0), bill.getModel().getValue("bsed"));
        bill.getModel().setValue("name", "Officer");
        OperationResult result = bill.invokeOperation("dochange");
        assertTrue(result.isSuccess());
        List<DynamicObject> versions = versions(clerk.getLong("boid"));
        assertEquals(2, versions.size());
        // The two versions come back in no promised order, so the old one is picked by its start
        // date day(-10) and the new one is the other.
        DynamicObject before = versions.get(0).getDate("bsed").equals(Positions.day(-10)) ? versions.get(0) : versions.get(1);
        DynamicObject after = before == versions.get(0) ? versions.get(1) : versions.get(0);
        assertEquals("Clerk", before.getString("name"));
        // A change dated day 0 closes the old version on day -1, so the two date ranges do not
        // overlap.
        assertEquals(Positions.day(-1), before.getDate("bsled"));
        assertEquals("Officer", after.getString("name"));
        assertEquals(Positions.day(0), after.getDate("bsed"));
        // The current row, now renamed, points through sourcevid to the new version.
        assertEquals(after.getLong("id"), current("Officer").getLong("sourcevid"));
        // Exactly one bill row records the new version as hisnewversion.
        assertEquals(1, DataStore.select("homs_positionbill", new QFilter("hisnewversion", "=", after.getLong("id"))).size());
        // The success notice is shown on the tree list, not on the bill.
        assertEquals("变更成功。", tree.notifications.get(tree.notifications.size() - 1));
    }

    @Test
    void aReportingChangeStoresANewVersionAndTheRelation() {
        // Seeds the enabled report type 1020 that the entry row uses below.
        DataStore.insert("hbpm_reportcoreltype", "id", 1020L, "name", "Line", "enable", "1");
        ListView tree = Positions.openTree();
        Positions.add(tree, "100000", "Head", Positions.day(-10), 0L);
        Positions.add(tree, "100000", "Clerk", Positions.day(-10), 0L);
        DynamicObject head = current("Head");
        DynamicObject clerk = current("Clerk");
        BaseView bill = startChange(tree, clerk, "reportchange");
        // A single entry row makes the clerk report to the head's work role with type 1020.
        int row = bill.getModel().createNewEntryRow("entryentity");
        bill.getModel().setValue("reporttype", 1020L, row);
        bill.getModel().setValue("targetworkrole", head.getLong("workrole.id"), row);
        OperationResult result = bill.invokeOperation("dochange");
        assertTrue(result.isSuccess());
        assertEquals(2, versions(clerk.getLong("boid")).size());
        // Exactly one relation is stored among the versioned rows: from the clerk's role to the
        // head's, with type 1020, dated today.
        List<DynamicObject> relations = DataStore.select("hbpm_reportingrelation", new QFilter("iscurrentversion", "=", "0"));
        assertEquals(1, relations.size());
        assertEquals(clerk.getLong("workrole.id"), relations.get(0).getLong("role.id"));
        assertEquals(head.getLong("workrole.id"), relations.get(0).getLong("parent.id"));
        assertEquals(1020L, relations.get(0).getLong("reportingtype.id"));
        assertEquals(Positions.day(0), relations.get(0).getDate("bsed"));
        // opened again, the bill shows the relation in its entry
        tree.refresh();
        tree.clickLink("name", clerk.getPkValue());
        BaseView again = Positions.last(tree);
        assertEquals(1, again.getModel().getEntryRowCount("entryentity"));
        assertEquals(head.getLong("workrole.id"), again.getModel().getEntryRowEntity("entryentity", 0).getLong("targetworkrole.id"));
        // The entry row carries the stored relation's boid, which ties it to that relation.
        assertEquals(relations.get(0).getLong("boid"), again.getModel().getEntryRowEntity("entryentity", 0).getLong("boid"));
    }

    @Test
    void aChangeWithNothingChangedIsRefused() {
        ListView tree = Positions.openTree();
        Positions.add(tree, "100000", "Clerk", Positions.day(-10), 0L);
        DynamicObject clerk = current("Clerk");
        BaseView bill = startChange(tree, clerk, "propertychange");
        // dochange with no edits is refused with a notice on the bill, and no second version is
        // stored.
        assertFalse(bill.invokeOperation("dochange").isSuccess());
        assertEquals("无信息变更，请确认。", bill.notifications.get(bill.notifications.size() - 1));
        assertEquals(1, versions(clerk.getLong("boid")).size());
    }
}
