package kd.hr.homs.formplugin.web.orgbatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.formplugin.web.adminorg.FastChg;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;

/**
 * The batch change bill's checks on save and submit (AdminOrgBatchBillValidator, with the batch check services
 * run through OrgBatchBillCheckContext) and on saving the chart's parent and disable lists
 * (AdminOrgBatchChartListValidator), each mistake made through the bill's page and its chart.
 */
public class BatchBillChecksTest {

    private long sales;
    private long east;
    private long west;
    private BaseView bill;

    @BeforeEach
    public void setUp() {
        DataStore.reset();
        sales = BatchBillPages.fastAddOrg("Sales", 100000L);
        east = BatchBillPages.fastAddOrg("East", sales);
        west = BatchBillPages.fastAddOrg("West", 100000L);
        bill = BatchBillPages.newBill();
    }

    @Test
    public void saveRefusesADuplicateNumberAndADuplicateName() {
        // East takes Sales' number, West takes Sales' name under the same root
        rename(east, null, currentNumber(sales));
        // West keeps its own number and East keeps its own name, so each row breaks exactly one
        // uniqueness rule.
        rename(west, "Sales", null);
        // The bill number is set so that every message starts with the "BATCH-1：" prefix asserted
        // below.
        bill.getModel().setValue("billno", "BATCH-1");

        // One save reports the errors of both rows, so the check does not stop at the first bad
        // org.
        List<String> errors = BatchBillPages.errors(bill.invokeOperation("save"));

        assertTrue(errors.stream().anyMatch(e -> e.startsWith("BATCH-1：[信息变更]页签下[East]：") && e.contains("行政组织编码已存在")), errors.toString());
        assertTrue(errors.stream().anyMatch(e -> e.startsWith("BATCH-1：[信息变更]页签下[West]：") && e.contains("【集团】下已存在简体中文名称[Sales]的行政组织")), errors.toString());
        // A refused save leaves no bill in the store.
        assertTrue(DataStore.select("homs_orgbatchchgbill").isEmpty());
    }

    @Test
    public void submitRefusesABadEffectiveDateAndTheFourLayerModel() {
        // East, a department under the department Sales, becomes a company in the bill's info tab
        BatchBillPages.pick(bill, "infochg", BatchBillPages.versionInEffect(east));
        // Row 0 is East, the only org picked into the info tab.
        bill.getModel().setValue("info_adminorgtype", 1020L, 0);
        // the orgs were set up 30 days ago; the bill takes effect 60 days ago
        bill.getModel().setValue("effdt", HRDateTimeUtils.addDay(HRDateTimeUtils.truncateDate(new Date()), -60));

        List<String> errors = BatchBillPages.errors(bill.invokeOperation("submit"));
        assertTrue(errors.stream().anyMatch(e -> e.startsWith("[信息变更]页签下[East]：组织调整生效日期不能早于本行政组织的成立日期")), errors.toString());

        // With the date set to today the establishment-date check passes. That leaves exactly one
        // message: the type rule, because Sales, the parent, is a department.
        bill.getModel().setValue("effdt", HRDateTimeUtils.truncateDate(new Date()));
        errors = BatchBillPages.errors(bill.invokeOperation("submit"));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("[信息变更]页签下[East]：行政组织类型[公司]的上级行政组织类型只能为[集团]、[公司]、[区域]"), errors.toString());
        assertTrue(DataStore.select("homs_orgbatchchgbill").isEmpty());
    }

    @Test
    public void chartListsRefuseDisablingAnOrgWithEnabledChildrenAndAParentDisabledInTheBill() {
        // Sales still has East enabled below it
        bill.customEvent("customcontrolap", "disable_org", BatchBillPages.orgList(BatchBillPages.versionInEffect(sales), 0L));
        // The chart's disable list is checked when it is saved. A refused save must leave the
        // bill's disable tab empty, which is asserted below.
        List<String> errors = BatchBillPages.errors(BatchBillPages.lastChild(bill).invokeOperation("save"));
        // The period starts at today, the bill's effdt set by newBill, and not at the orgs'
        // establishment date 30 days ago.
        assertTrue(errors.contains("[组织停用]页签下[Sales]：[" + HRDateTimeUtils.format(HRDateTimeUtils.truncateDate(new Date()))
                + " - 至今]存在启用的下级行政组织[East]，不允许停用,请修改"), errors.toString());
        assertTrue(bill.getModel().getEntryEntity("entryentity_disable").isEmpty());

        // East, a leaf, is disabled; then West is moved under it
        bill.customEvent("customcontrolap", "disable_org", BatchBillPages.orgList(BatchBillPages.versionInEffect(east), 0L));
        BaseView disableList = BatchBillPages.lastChild(bill);
        // East has no enabled children, so this save goes through and East's disable row stays in
        // the bill for the parent check below.
        assertTrue(disableList.invokeOperation("save").isSuccess());
        disableList.close();
        bill.customEvent("customcontrolap", "parent_chg", BatchBillPages.orgList(BatchBillPages.versionInEffect(west), 0L));
        BaseView parentList = BatchBillPages.lastChild(bill);
        parentList.<EntryGrid>getControl("entryentity").selectRows(0);
        // The new parent is given as East's version in effect, the same id the chart hands on.
        parentList.getModel().setValue("parentorg", BatchBillPages.versionInEffect(east), 0);
        errors = BatchBillPages.errors(parentList.invokeOperation("save"));
        assertTrue(errors.contains("[上级调整]页签下[West]：上级行政组织[East]在本单中已停用，请修改"), errors.toString());
        // A refused parent list adds no row to the bill's parent tab.
        assertTrue(bill.getModel().getEntryEntity("entryentity_parent").isEmpty());
    }

    @Test
    public void submitRefusesTheRootOrgBecomingADepartmentNamingTheGroupAndCompanyTypes() {
        // 100000L is the root org. The message lists only the group and company types.
        BatchBillPages.pick(bill, "infochg", BatchBillPages.versionInEffect(100000L));
        bill.getModel().setValue("info_adminorgtype", 1040L, 0);

        List<String> errors = BatchBillPages.errors(bill.invokeOperation("submit"));

        assertTrue(errors.contains("根组织的行政组织类型只能为[集团]、[公司]"), errors.toString());
    }

    @Test
    public void submitRefusesMakingAnOrgADepartmentWhileAnotherSubmittedBillAddsAGroupUnderIt() {
        // a region set up through the fast add bill 30 days ago
        BaseView regionBill = FastChg.openAddBill(FastChg.openOrgList(), 1030L, FastChg.ROOT);
        regionBill.getModel().setValue("name", "North");
        // The region is set up 30 days ago so that it already exists before a bill taking effect
        // today.
        regionBill.getModel().setValue("establishmentdate", HRDateTimeUtils.addDay(BatchBillPages.today(), -30));
        assertTrue(regionBill.invokeOperation("save").isSuccess());
        // The pick lists and the bill work on the version in effect, not on the current version id
        // that currentOrg returns.
        long region = BatchBillPages.versionInEffect(BatchBillPages.currentOrg("North").getLong("id"));
        // the bill in hand adds a group under the region and is submitted
        bill.getModel().setValue("billno", "BATCH-A");
        bill.invokeOperation("add");
        BaseView typeSelect = BatchBillPages.lastChild(bill);
        // "1010" is the group type, from the comment above. btnok opens the add page as the bill's
        // newest child.
        typeSelect.getModel().setValue("radiogroupfield", "1010");
        typeSelect.click("btnok");
        BaseView add = BatchBillPages.lastChild(bill);
        add.getModel().setValue("name", "North Group");
        add.getModel().setValue("parentorg", region);
        add.getModel().setValue("establishmentdate", BatchBillPages.today());
        assertTrue(add.invokeOperation("save").isSuccess());
        add.close();
        // Once submitted, BATCH-A is in transit but not effective. The second bill's check must
        // still see the group it adds under North.
        assertTrue(bill.invokeOperation("submit").isSuccess());

        BaseView second = BatchBillPages.newBill();
        BatchBillPages.pick(second, "infochg", region);
        second.getModel().setValue("info_adminorgtype", 1040L, 0);
        List<String> errors = BatchBillPages.errors(second.invokeOperation("submit"));

        // The message names the in-transit bill by its number, BATCH-A.
        assertTrue(errors.contains("[信息变更]页签下[North]：行政组织类型[部门]的下级行政组织类型只能为[区域]、[部门]，目前有在途单[BATCH-A]数据不满足，请修改"),
                errors.toString());
    }

    /** The org is picked into the bill's info tab and its name or number typed in the tab's row. */
    private void rename(long boId, String name, String number) {
        BatchBillPages.pick(bill, "infochg", BatchBillPages.versionInEffect(boId));
        // The org just picked is taken as the tab's last row, so East and West each get their own
        // row.
        int row = bill.getModel().getEntryEntity("entryentity_info").size() - 1;
        if (name != null) {
            bill.getModel().setValue("info_name", name, row);
        }
        if (number != null) {
            bill.getModel().setValue("info_number", number, row);
        }
    }

    private String currentNumber(long boId) {
        // This looks up the detail row by id. For an org from fastAddOrg, that is the current
        // version.
        return DataStore.select("haos_adminorgdetail", new QFilter("id", "=", boId)).get(0).getString("number");
    }

}
