/*
 * Covers adding new orgs to the batch change bill. Invoking add opens the org type selection,
 * chooseType confirms a type and returns the add page, and saving that page writes a row into the
 * bill's add tab and into storage. The tests check what the add page starts with: the bill id, a
 * numbered code, a sequence number, and the scene and reason filled in by default. They also check
 * that save-and-new reopens the type selection and that adding is refused while the bill has no
 * org.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import static kd.hr.homs.formplugin.web.orgbatch.BatchBillPages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.TabPage;
import kd.bos.mvc.base.BaseView;
import standin.DataStore;
import standin.form.Host;

/** Job 2: orgs added to the bill through the type selection and the add page; save-and-new adds a second. */
class AdminorgBatchBillAddOrgTest {
    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void orgsAddedThroughTypeSelectionAndAddPageShowInTheAddTab() {
        BaseView bill = newBill();
        // Captured before adding so the add page's billid can be compared with it.
        long billId = bill.getModel().getDataEntity().getLong("id");

        bill.invokeOperation("add");
        BaseView add = chooseType(bill, "1040");
        assertEquals("homs_batchorgentityadd", add.getFormId());
        assertEquals(1040L, add.getModel().getDataEntity().getLong("adminorgtype.id"));
        assertEquals(billId, add.getModel().getDataEntity().getLong("billid"));
        // The code comes from a running number, and the second add gets ADMINORGHR-000002.
        assertEquals("ADMINORGHR-000001", add.getModel().getDataEntity().getString("number"));
        add.getModel().setValue("name", "Logistics");
        add.getModel().setValue("parentorg", 100000L);
        add.getModel().setValue("establishmentdate", today());
        // saveandnew writes the row into the bill and then starts the next add.
        assertTrue(add.invokeOperation("saveandnew").isSuccess());
        add.close();

        DynamicObjectCollection addRows = bill.getModel().getEntryEntity("entryentity_add");
        assertEquals(1, addRows.size());
        assertEquals("Logistics", addRows.get(0).getString("add_name"));
        assertEquals("集团", addRows.get(0).getString("add_parentorg_name"));
        // save-and-new starts the next add: the type selection is open again
        assertEquals("homs_selectorgtypetpl", lastChild(bill).getFormId());
        BaseView second = chooseType(bill, "1040");
        // The sequence counts on from the rows already in the bill, so the second add gets 2.
        assertEquals(2, second.getModel().getDataEntity().getInt("sequence"));
        assertEquals(1010L, second.getModel().getDataEntity().getLong("changescene.id"));
        second.getModel().setValue("name", "Purchasing");
        second.getModel().setValue("parentorg", 100000L);
        second.getModel().setValue("establishmentdate", today());
        // A plain save ends the sequence here and reopens nothing.
        assertTrue(second.invokeOperation("save").isSuccess());
        second.close();

        addRows = bill.getModel().getEntryEntity("entryentity_add");
        assertEquals(2, addRows.size());
        assertEquals("Purchasing", addRows.get(1).getString("add_name"));
        assertEquals("ADMINORGHR-000002", addRows.get(1).getString("add_number"));
        // The add tab is made visible once it has rows, and its caption carries the row count.
        assertEquals(Boolean.TRUE, bill.visible.get("tabpageap_add"));
        assertEquals("组织新设(2)", ((TabPage) bill.getControl("tabpageap_add")).getText().toString());
        // storedRows reads the rows stored for the bill id, so the two adds are stored and not
        // only shown.
        List<DynamicObject> stored = storedRows(billId);
        assertEquals(2, stored.size());
        assertEquals(1010L, stored.get(0).getLong("changetype.id"));
    }

    @Test
    void theAddPageFillsTheOnlyReasonOfTheAddScene() {
        // the one reason an administrator configured for the add scene
        addReasonOfScene(7001L, "R1", "Expansion", 1010L);
        BaseView bill = newBill();

        bill.invokeOperation("add");
        BaseView add = chooseType(bill, "1040");

        // With exactly one reason configured on scene 1010, the add page fills in both the scene
        // and that reason itself.
        assertEquals(1010L, add.getModel().getDataEntity().getLong("changescene.id"));
        assertEquals(7001L, add.getModel().getDataEntity().getLong("changereason.id"));
    }

    @Test
    void addingWithoutTheBillOrgIsRefused() {
        // The bill is opened directly rather than through newBill, so its header org stays empty.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("homs_orgbatchchgbill");
        BaseView bill = Host.open(parameter, null);
        bill.invokeOperation("add");
        // No child page opens; the only response is the notification.
        assertTrue(bill.childViews.isEmpty());
        assertTrue(bill.notifications.contains("请先填写主管责任单位"));
    }

    /** In the open type selection a person picks a type and confirms: the add page opens. */
    private static BaseView chooseType(BaseView bill, String typeId) {
        // Asserts that the selection page is the newest child, sets the radio group to the type id
        // string and clicks OK. The add page then becomes the newest child.
        BaseView typeSelect = lastChild(bill);
        assertEquals("homs_selectorgtypetpl", typeSelect.getFormId());
        typeSelect.getModel().setValue("radiogroupfield", typeId);
        typeSelect.click("btnok");
        return lastChild(bill);
    }
}
