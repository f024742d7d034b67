package kd.hr.homs.formplugin.web.orgbatch;

import static kd.hr.homs.formplugin.web.orgbatch.BatchBillPages.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;
import standin.DataStore;

/** Job 6: a row, the selected rows and an adjustment are removed through their confirms; the stored rows follow. */
class AdminorgBatchBillDeleteTest {
    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void rowsAndAdjustmentsAreRemovedThroughTheirConfirms() {
        long sales = fastAddOrg("Sales", 100000L);
        long finance = fastAddOrg("Finance", 100000L);
        long hr = fastAddOrg("HR", 100000L);
        long ops = fastAddOrg("Ops", 100000L);
        BaseView bill = newBill();
        pick(bill, "infochg", sales);
        pick(bill, "disable", finance, hr);
        pick(bill, "parent", ops);
        bill.getModel().setValue("parent_parentorg", sales, 0);
        assertTrue(bill.invokeOperation("save").isSuccess());
        long billId = bill.getModel().getDataEntity().getLong("id");
        assertEquals(4, storedRows(billId).size());

        // one row: Cancel keeps it, Yes removes it from the tab and the store
        bill.<EntryGrid>getControl("entryentity_info").selectRows(0);
        bill.invokeOperation("del_row_info");
        bill.answerConfirm("del_row_info", MessageBoxResult.Cancel);
        assertEquals(1, bill.getModel().getEntryEntity("entryentity_info").size());
        assertEquals(4, storedRows(billId).size());
        bill.answerConfirm("del_row_info", MessageBoxResult.Yes);
        assertEquals(0, bill.getModel().getEntryEntity("entryentity_info").size());
        assertEquals(3, storedRows(billId).size());
        assertEquals(Boolean.FALSE, bill.visible.get("tabpageap_info"));
        assertTrue(bill.notifications.contains("删除成功"));

        // the selected rows of the current tab
        bill.<Tab>getControl("tabapentry").activeTab("tabpageap_disable");
        bill.<EntryGrid>getControl("entryentity_disable").selectRows(0, 1);
        bill.invokeOperation("del_rows");
        bill.answerConfirm("del_rows", MessageBoxResult.Yes);
        assertEquals(0, bill.getModel().getEntryEntity("entryentity_disable").size());
        assertEquals(1, storedRows(billId).size());

        // undoing the adjustment of an org picked in the chart
        bill.customEvent("customcontrolap", "undo_adjustment", "{\"orgList\":[{\"orgid\":" + ops + ",\"children\":[]}]}");
        bill.answerConfirm("undo_adjustment", MessageBoxResult.Yes);
        assertEquals(0, bill.getModel().getEntryEntity("entryentity_parent").size());
        assertEquals(0, storedRows(billId).size());
    }

    @Test
    void deletingSelectedRowsWithNoneSelectedAsksNothing() {
        long sales = fastAddOrg("Sales", 100000L);
        BaseView bill = newBill();
        pick(bill, "disable", sales);
        bill.<Tab>getControl("tabapentry").activeTab("tabpageap_disable");

        bill.invokeOperation("del_rows");
        assertTrue(bill.confirms.isEmpty());
        assertTrue(bill.notifications.contains("请选择要删除的行"));
        assertEquals(1, bill.getModel().getEntryEntity("entryentity_disable").size());
    }
}
