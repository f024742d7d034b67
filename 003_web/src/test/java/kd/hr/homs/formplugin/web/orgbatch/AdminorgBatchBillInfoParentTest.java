/*
 * Covers the info and parent tabs of the batch bill. Orgs are picked into each tab, a selected row
 * is opened on its detail page with an operationdetail operation, and saving that page closes it
 * and writes the edited values back into the bill row. The parent column is also set directly in
 * the grid, where a parent that is disabled or marked to be disabled is refused with a
 * notification and the value is cleared. BatchBillPages supplies the org setup, the picking and
 * lastChild.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import static kd.hr.homs.formplugin.web.orgbatch.BatchBillPages.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;
import standin.DataStore;

/** Job 3: info and parent changes picked through their pick lists, edited on their pages and returned to the bill's tabs. */
class AdminorgBatchBillInfoParentTest {
    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void infoAndParentChangesArePickedEditedAndReturnedToTheBill() {
        long sales = versionInEffect(fastAddOrg("Sales", 100000L));
        long finance = versionInEffect(fastAddOrg("Finance", 100000L));
        long hr = versionInEffect(fastAddOrg("HR", 100000L));
        BaseView bill = newBill();

        pick(bill, "infochg", sales);
        // The picked row shows the org's current name.
        DynamicObject infoRow = bill.getModel().getEntryEntity("entryentity_info").get(0);
        assertEquals(sales, infoRow.getLong("info_adminorg.id"));
        assertEquals("Sales", infoRow.getString("info_name"));
        bill.<EntryGrid>getControl("entryentity_info").selectRows(0);
        // The operation opens the detail page for the selected row, so the row is selected first.
        bill.invokeOperation("operationdetail_info");
        BaseView info = lastChild(bill);
        assertEquals("homs_batchorgentityinfo", info.getFormId());
        assertEquals(sales, info.getModel().getDataEntity().getLong("adminorg.id"));
        info.getModel().setValue("name", "Sales Dept");
        assertTrue(info.invokeOperation("save").isSuccess());
        // The save also closes the page, and the new name shows in the bill row.
        assertTrue(info.closed);
        assertEquals("Sales Dept", bill.getModel().getEntryEntity("entryentity_info").get(0).getString("info_name"));

        pick(bill, "parent", hr);
        // Setting the parent in the grid fills the parent name path, with names joined by an
        // underscore.
        bill.getModel().setValue("parent_parentorg", finance, 0);
        DynamicObject parentRow = bill.getModel().getEntryEntity("entryentity_parent").get(0);
        assertEquals(hr, parentRow.getLong("parent_adminorg.id"));
        assertEquals(finance, parentRow.getLong("parent_parentorg.id"));
        assertEquals("集团_Finance", parentRow.getString("parent_parentorg_name"));
        bill.<EntryGrid>getControl("entryentity_parent").selectRows(0);
        bill.invokeOperation("operationdetail_parent");
        BaseView parent = lastChild(bill);
        assertEquals("homs_batchorgentityparent", parent.getFormId());
        // Changing the parent on the detail page recomputes the index, the position under the new
        // parent.
        parent.getModel().setValue("parentorg", sales);
        // under Sales, which has no children yet: the first place
        assertEquals(1, parent.getModel().getDataEntity().getInt("index"));
        assertTrue(parent.invokeOperation("save").isSuccess());
        assertTrue(parent.closed);
        assertEquals(sales, bill.getModel().getEntryEntity("entryentity_parent").get(0).getLong("parent_parentorg.id"));
    }

    @Test
    void aParentThatIsDisabledOrToBeDisabledIsRefused() {
        // Closed and Closing are set as parents by the ids fastAddOrg returned, and only Sales is
        // picked, through its versionInEffect id.
        long sales = fastAddOrg("Sales", 100000L);
        long closed = fastAddOrg("Closed", 100000L);
        long closing = fastAddOrg("Closing", 100000L);
        // orgs disabled and marked to be disabled earlier
        DynamicObject closedOrg = DataStore.find("haos_adminorgdetail", closed);
        // Setting enable to "0" makes Closed a disabled org.
        closedOrg.set("enable", "0");
        DataStore.save(closedOrg);
        DynamicObject closingOrg = DataStore.find("haos_adminorgdetail", closing);
        // The flag marks Closing as to be disabled without disabling it.
        closingOrg.set("tobedisableflag", true);
        DataStore.save(closingOrg);
        BaseView bill = newBill();
        pick(bill, "parent", versionInEffect(sales));

        // The parent is refused: a notification is shown and the cell is left empty.
        bill.getModel().setValue("parent_parentorg", closed, 0);
        assertTrue(bill.notifications.contains("上级行政组织已停用，请修改"));
        assertNull(bill.getModel().getEntryEntity("entryentity_parent").get(0).get("parent_parentorg"));

        // The second refusal names the org in its notification and empties the cell again.
        bill.getModel().setValue("parent_parentorg", closing, 0);
        assertTrue(bill.notifications.contains("上级行政组织[Closing]为待停用组织，不能调整到该组织下！"));
        assertNull(bill.getModel().getEntryEntity("entryentity_parent").get(0).get("parent_parentorg"));
    }
}
