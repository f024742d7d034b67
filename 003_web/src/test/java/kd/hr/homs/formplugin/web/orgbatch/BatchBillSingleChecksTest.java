package kd.hr.homs.formplugin.web.orgbatch;

import static kd.hr.homs.formplugin.web.orgbatch.BatchBillPages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;

/**
 * The single-org checks (check type billSingle, AdminOrgBatchSingleValidator) on saving the batch bill's add and
 * parent pages, with the bill id and effective date that AdminOrgBatchValidateEdit hands to the save.
 */
class BatchBillSingleChecksTest {
    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void subPagesRefuseATakenNameATakenNumberAndAnUnchangedParent() {
        // Sales holds its version in effect, the id the parent pick list shows.
        long sales = versionInEffect(fastAddOrg("Sales", 100000L));
        BaseView bill = newBill();
        // The bill has an id before any save, and the page rows stored below are filtered by it.
        long billId = bill.getModel().getDataEntity().getLong("id");
        BaseView logistics = addPage(bill);
        logistics.getModel().setValue("name", "Logistics");
        // Saving the add page stores a homs_batchorgentity row for the bill, though the bill
        // itself is not saved.
        assertTrue(logistics.invokeOperation("save").isSuccess());
        logistics.close();
        // The generated number is reused to make the duplicate.
        String logisticsNumber = storedRows(billId).get(0).getString("number");

        // a second new org under the root takes the name of Sales and the number of Logistics
        BaseView second = addPage(bill);
        second.getModel().setValue("name", "Sales");
        second.getModel().setValue("number", logisticsNumber);
        List<String> errors = BatchBillPages.errors(second.invokeOperation("save"));
        // The clash is with Sales under the root from today, the page's establishment date. There
        // are no spaces around "-" here, unlike the chart list message.
        assertTrue(errors.contains("在[" + HRDateTimeUtils.format(today()) + "-至今]期间,[集团]下已存在简体中文名称[Sales]的行政组织，请修改"), errors.toString());
        assertTrue(errors.contains("行政组织编码已存在，请修改"), errors.toString());
        // A refused page adds no stored row and no row in the bill's add tab.
        assertEquals(1, storedRows(billId).size());
        assertEquals(1, bill.getModel().getEntryEntity("entryentity_add").size());
        second.close();

        // Sales is to move, but its page keeps the root it is already under
        pick(bill, "parent", sales);
        bill.<EntryGrid>getControl("entryentity_parent").selectRows(0);
        bill.invokeOperation("operationdetail_parent");
        BaseView parent = lastChild(bill);
        // Sales is already under 100000L, so the parent is unchanged.
        parent.getModel().setValue("parentorg", 100000L);
        errors = BatchBillPages.errors(parent.invokeOperation("save"));
        assertEquals("[调整后上级行政组织未发生变化，请修改]", errors.toString());
        // A refused page stays open for correction.
        assertFalse(parent.closed);
        assertEquals(1, storedRows(billId).size());
    }

    /** A person adds a department through the type selection; the add page opens under the root, set up today. */
    private static BaseView addPage(BaseView bill) {
        bill.invokeOperation("add");
        BaseView typeSelect = lastChild(bill);
        typeSelect.getModel().setValue("radiogroupfield", "1040");
        typeSelect.click("btnok");
        BaseView add = lastChild(bill);
        add.getModel().setValue("parentorg", 100000L);
        add.getModel().setValue("establishmentdate", today());
        return add;
    }
}
