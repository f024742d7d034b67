/*
 * Drives two confirm prompts of the batch change bill through its page and checks both the model
 * and the rows stored in homs_batchorgentity after each answer. Changing the bill's org raises
 * del_unit_org: Cancel puts the old org back, and Yes keeps the new org and empties the tabs and
 * the stored rows. Closing a bill that has stored rows raises close_bill, and only Yes closes it
 * and deletes those rows. The addOrg helper goes through the type selection and the add page, and
 * that save stores a row for the bill before the bill itself is saved. DataStore is static and is
 * reset before each test.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import static kd.hr.homs.formplugin.web.orgbatch.BatchBillPages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import standin.DataStore;

/** Job 6: changing the bill's org and closing an unsaved bill that has rows, each through its confirm. */
class AdminorgBatchBillOrgCloseTest {
    @BeforeEach
    void reset() {
        // Each test builds its own orgs and bill, so the shared store is emptied first; ids and
        // rows left from another test would change the counts asserted.
        DataStore.reset();
    }

    @Test
    void changingTheOrgClearsTheBillOrCancelRestoresTheOldOrg() {
        // Branch is written straight into bos_org, with id 200000, as the second org the bill is
        // switched to.
        DataStore.insert("bos_org", "id", 200000L, "number", "200000", "name", "Branch", "enable", "1", "status", "C");
        long sales = fastAddOrg("Sales", 100000L);
        BaseView bill = newBill();
        pick(bill, "disable", versionInEffect(sales));
        addOrg(bill, "Logistics");
        long billId = bill.getModel().getDataEntity().getLong("id");
        // Only the org added through the add page is stored at this point; the picked disable row
        // lives in the model alone until the bill is saved.
        assertEquals(1, storedRows(billId).size());

        bill.getModel().setValue("org", 200000L);
        Map<String, Object> confirm = bill.confirms.get(bill.confirms.size() - 1);
        assertEquals("del_unit_org", confirm.get("callBackId"));
        // customValue joins the new and the old org id with "@", new first: 200000 then 100000.
        assertEquals("200000@100000", confirm.get("customValue"));
        bill.answerConfirm("del_unit_org", MessageBoxResult.Cancel);
        // After Cancel the org is back to 100000, and both the disable row and the stored row are
        // untouched.
        assertEquals(100000L, bill.getModel().getDataEntity().getLong("org.id"));
        assertEquals(1, bill.getModel().getEntryEntity("entryentity_disable").size());
        assertEquals(1, storedRows(billId).size());

        // Setting the org again raises a fresh del_unit_org prompt, which is answered Yes this
        // time.
        bill.getModel().setValue("org", 200000L);
        bill.answerConfirm("del_unit_org", MessageBoxResult.Yes);
        assertEquals(200000L, bill.getModel().getDataEntity().getLong("org.id"));
        assertEquals(0, bill.getModel().getEntryEntity("entryentity_disable").size());
        assertEquals(0, bill.getModel().getEntryEntity("entryentity_add").size());
        // Yes empties both the disable and the add tab and deletes the stored row, while the org
        // stays 200000.
        assertEquals(0, storedRows(billId).size());
    }

    @Test
    void closingAnUnsavedBillWithRowsClearsItsRowsOnceConfirmed() {
        BaseView bill = newBill();
        addOrg(bill, "Logistics");
        long billId = bill.getModel().getDataEntity().getLong("id");
        assertEquals(1, storedRows(billId).size());

        // The close is held back because the unsaved bill has a stored row; closed stays false
        // until close_bill is answered.
        bill.close();
        assertFalse(bill.closed);
        bill.answerConfirm("close_bill", MessageBoxResult.Cancel);
        assertFalse(bill.closed);
        assertEquals(1, storedRows(billId).size());

        // Only Yes closes the page, and the unsaved bill's stored row is deleted with it.
        bill.answerConfirm("close_bill", MessageBoxResult.Yes);
        assertTrue(bill.closed);
        assertEquals(0, storedRows(billId).size());
    }

    /** A person adds an org to the bill through the type selection and the add page. */
    private static void addOrg(BaseView bill, String name) {
        // The add operation first opens the type selection; picking 1040 and clicking btnok opens
        // the add page as the newest child view, which lastChild then finds.
        bill.invokeOperation("add");
        BaseView typeSelect = lastChild(bill);
        typeSelect.getModel().setValue("radiogroupfield", "1040");
        typeSelect.click("btnok");
        BaseView add = lastChild(bill);
        add.getModel().setValue("name", name);
        add.getModel().setValue("parentorg", 100000L);
        add.getModel().setValue("establishmentdate", today());
        // Saving the add page writes the new org's row into homs_batchorgentity, which is the row
        // the tests count.
        assertTrue(add.invokeOperation("save").isSuccess());
        add.close();
    }
}
