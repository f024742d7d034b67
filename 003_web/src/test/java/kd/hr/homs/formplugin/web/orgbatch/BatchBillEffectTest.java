/*
 * Makes a batch change bill effective through submit-effect and its effect_confirm prompt, then
 * checks what lands in the store: org versions, structure and sort codes, change records, messages
 * and the next bill's pick list. setUp builds four orgs, East under Sales and the rest under the
 * root, and opens the bill as a child of its list page. Each test then fills tabs through the
 * chart events and the pages they open. The other tests check that Cancel leaves everything as it
 * was, that a failing check stops submit-effect before its prompt, and that a bill with no changes
 * still becomes effective.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;
import standin.form.Host;

/**
 * The batch change bill made effective from its page: submiteffect through the effect_confirm prompt, for a bill
 * mixing all four change types, with a child moved under an org added in the same bill.
 */
public class BatchBillEffectTest {

    /**
     * These hold the ids fastAddOrg returns; they serve as boids in the store queries and, through
     * versionInEffect, as versions for the chart events.
     */
    private long sales;
    private long east;
    private long west;
    private long old;
    private BaseView bill;

    @BeforeEach
    public void setUp() {
        DataStore.reset();
        sales = BatchBillPages.fastAddOrg("Sales", 100000L);
        east = BatchBillPages.fastAddOrg("East", sales);
        west = BatchBillPages.fastAddOrg("West", 100000L);
        old = BatchBillPages.fastAddOrg("Old", 100000L);
        // The bill opens with the list page as its parent view, whereas newBill opens it with
        // none.
        ListShowParameter list = new ListShowParameter();
        list.setFormId("homs_orgbatchchgbill_list");
        list.setBillFormId("homs_orgbatchchgbill");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("homs_orgbatchchgbill");
        bill = Host.open(parameter, Host.open(list, null));
        // org, effdt and billno are filled here so the tests only add changes; BATCH-9 is the
        // number the stored bill is looked up by.
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", HRDateTimeUtils.truncateDate(new Date()));
        bill.getModel().setValue("billno", "BATCH-9");
    }

    @Test
    public void submitEffectThroughItsConfirmPutsEveryChangeInTheOrgVersions() {
        Date effdt = HRDateTimeUtils.truncateDate(new Date());
        // info: East renamed; the chart is shown from then on
        bill.customEvent("customcontrolap", "info_chg", BatchBillPages.orgList(BatchBillPages.versionInEffect(east), 0L));
        // The info page is the newest child of the bill; saving it writes the rename into the
        // bill's info tab.
        BaseView info = BatchBillPages.lastChild(bill);
        info.getModel().setValue("name", "East Sales");
        assertTrue(info.invokeOperation("save").isSuccess());
        bill.invokeOperation("to_magic");
        // disable: Old
        bill.customEvent("customcontrolap", "disable_org", BatchBillPages.orgList(BatchBillPages.versionInEffect(old), BatchBillPages.versionInEffect(100000L)));
        BaseView disableList = BatchBillPages.lastChild(bill);
        assertTrue(disableList.invokeOperation("save").isSuccess());
        disableList.close();
        // parent: Sales under West
        moveUnder(sales, BatchBillPages.versionInEffect(west));
        // add: North under West, then East moved under the new North
        bill.customEvent("customcontrolap", "add_org", BatchBillPages.orgList(BatchBillPages.versionInEffect(west), BatchBillPages.versionInEffect(west)));
        // The newest child is the type selection, and returning 1040 from it opens the add page;
        // no parentorg is set on that page, West comes only from the event's org list, and North
        // is later expected under West.
        BatchBillPages.lastChild(bill).returnAndClose(1040L);
        BaseView add = BatchBillPages.lastChild(bill);
        add.getModel().setValue("name", "North");
        add.getModel().setValue("establishmentdate", effdt);
        assertTrue(add.invokeOperation("save").isSuccess());
        add.close();
        // add_adminorg of the add tab's row holds North's id, which is used both as East's new
        // parent version and as the boid in the queries below.
        long north = bill.getModel().getEntryEntity("entryentity_add").get(0).getLong("add_adminorg");
        moveUnder(east, north);

        // Success here only means the checks passed and effect_confirm was raised; nothing is
        // effective until the Yes below.
        assertTrue(bill.invokeOperation("donothing_submiteffect").isSuccess());
        assertEquals("effect_confirm", bill.confirms.get(bill.confirms.size() - 1).get("callBackId"));
        bill.answerConfirm("effect_confirm", MessageBoxResult.Yes);

        assertTrue(bill.notifications.contains("提交并生效成功"), bill.notifications.toString());
        DynamicObject stored = DataStore.select("homs_orgbatchchgbill", new QFilter("billno", "=", "BATCH-9")).get(0);
        assertEquals("C", stored.getString("billstatus"));
        // each org's version from the bill's effective date
        DynamicObject northNow = inEffect(north, effdt);
        assertEquals("North", northNow.getString("name"));
        assertEquals(west, northNow.getLong("parentorg.id"));
        DynamicObject eastNow = inEffect(east, effdt);
        assertEquals("East Sales", eastNow.getString("name"));
        assertEquals(north, eastNow.getLong("parentorg.id"));
        assertEquals(west, inEffect(sales, effdt).getLong("parentorg.id"));
        // An enable value of "0" shows Old disabled from the effective date.
        assertEquals("0", inEffect(old, effdt).getString("enable"));
        // the versions before end the day before
        DynamicObject eastBefore = DataStore.select("haos_adminorgdetail", new QFilter("boid", "=", east),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("name", "=", "East")).get(0);
        // East's old version ends the day before the bill takes effect: with effdt today, bsled is
        // yesterday, so the two versions meet without a gap.
        assertEquals(HRDateTimeUtils.addDay(effdt, -1L), eastBefore.getDate("bsled"));
        // cascades: East's structure and sort code follow its new parent North, itself under West
        String westStruct = current("haos_adminorgstruct", west).getString("structlongnumber");
        String northStruct = current("haos_adminorgstruct", north).getString("structlongnumber");
        // A child's structure number starts with its parent's plus "!"; North under West and East
        // under North show that the change cascades two levels down.
        assertTrue(northStruct.startsWith(westStruct + "!"), northStruct);
        assertTrue(current("haos_adminorgstruct", east).getString("structlongnumber").startsWith(northStruct + "!"));
        assertTrue(current("haos_adminorgstruct", sales).getString("structlongnumber").startsWith(westStruct + "!"));
        String northSort = current("haos_orgsortcode", north).getString("sortcode");
        // Sort codes follow the same prefix rule, checked for East under North.
        assertTrue(current("haos_orgsortcode", east).getString("sortcode").startsWith(northSort + "!"));
        // change records of the bill, one per org, and the messages sent
        List<DynamicObject> records = DataStore.select("homs_orgchgentry", new QFilter("chgbill", "=", stored.getLong("id")));
        // Four records for four orgs: East, renamed and moved, counts once, plus Old, Sales and
        // North.
        assertEquals(4, records.size());
        // Four messages for the bill, one of them of type add for North.
        assertEquals(4, DataStore.select("haos_orgchangemsg", new QFilter("billid", "=", stored.getLong("id"))).size());
        assertEquals(1, DataStore.select("haos_orgchangemsg", new QFilter("billid", "=", stored.getLong("id")),
                new QFilter("msgtype", "=", "add"), new QFilter("adminorg", "=", north)).size());
        // the next bill's org pick list shows each enabled org's version in effect today, not the versions before
        BaseView next = BatchBillPages.newBill();
        // infochg opens the next bill's org pick list as its newest child.
        next.invokeOperation("infochg");
        Set<Long> shown = new HashSet<>();
        for (DynamicObject row : ((ListView) BatchBillPages.lastChild(next)).getRows()) {
            shown.add(row.getLong("id"));
        }
        Set<Long> inEffectToday = new HashSet<>();
        // Old is not in this list, so the equality below also checks that the disabled org is
        // absent.
        for (long org : new long[] {100000L, sales, east, west, north}) {
            inEffectToday.add(inEffect(org, effdt).getLong("id"));
        }
        // Equal sets mean the list shows no earlier version and no extra org.
        assertEquals(inEffectToday, shown);
    }

    @Test
    public void noEffectWithoutYes() {
        bill.customEvent("customcontrolap", "info_chg", BatchBillPages.orgList(BatchBillPages.versionInEffect(east), 0L));
        BaseView info = BatchBillPages.lastChild(bill);
        info.getModel().setValue("name", "East Sales");
        assertTrue(info.invokeOperation("save").isSuccess());

        bill.invokeOperation("donothing_submiteffect");
        // After Cancel no bill is stored, since it was never saved, and the name in effect today
        // is still East.
        bill.answerConfirm("effect_confirm", MessageBoxResult.Cancel);

        assertTrue(DataStore.select("homs_orgbatchchgbill").isEmpty());
        assertEquals("East", inEffect(east, HRDateTimeUtils.truncateDate(new Date())).getString("name"));
    }

    @Test
    public void submitEffectRefusesWhatSubmitRefusesBeforeItsConfirm() {
        // East was set up 30 days ago; the bill takes effect 60 days ago
        BatchBillPages.pick(bill, "infochg", BatchBillPages.versionInEffect(east));
        bill.getModel().setValue("info_name", "East Sales", 0);
        // Sixty days back is before the establishment date fastAddOrg set thirty days back, so the
        // effective date check fails.
        bill.getModel().setValue("effdt", HRDateTimeUtils.addDay(HRDateTimeUtils.truncateDate(new Date()), -60));

        // The check runs before the prompt: the result is unsuccessful and no effect_confirm is
        // raised.
        OperationResult result = bill.invokeOperation("donothing_submiteffect");

        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorOrValidateInfo().stream().anyMatch(e -> e.getMessage().contains("组织调整生效日期不能早于本行政组织的成立日期")),
                String.valueOf(result.getAllErrorOrValidateInfo()));
        assertTrue(bill.confirms.stream().noneMatch(c -> "effect_confirm".equals(c.get("callBackId"))), bill.confirms.toString());
        // No bill reaches status C, and East keeps its old name.
        assertTrue(DataStore.select("homs_orgbatchchgbill", new QFilter("billstatus", "=", "C")).isEmpty());
        assertEquals("East", inEffect(east, HRDateTimeUtils.truncateDate(new Date())).getString("name"));
    }

    @Test
    public void aBillWithoutChangesIsMadeEffective() {
        // With no tab rows the checks pass and the prompt is raised all the same.
        assertTrue(bill.invokeOperation("donothing_submiteffect").isSuccess());
        bill.answerConfirm("effect_confirm", MessageBoxResult.Yes);

        assertTrue(bill.notifications.contains("提交并生效成功"), bill.notifications.toString());
        // Status C shows in the open page's model as well as in the stored bill.
        assertEquals("C", bill.getModel().getValue("billstatus"));
        assertEquals("C", DataStore.select("homs_orgbatchchgbill", new QFilter("billno", "=", "BATCH-9")).get(0).getString("billstatus"));
    }

    /**
     * Opens the parent list for one org through the chart, sets parentorg on its single row and
     * saves that row into the bill's parent tab; the org list holds one org, so row 0 is that org.
     */
    private void moveUnder(long boId, long parentVid) {
        bill.customEvent("customcontrolap", "parent_chg", BatchBillPages.orgList(BatchBillPages.versionInEffect(boId), 0L));
        BaseView parentList = BatchBillPages.lastChild(bill);
        parentList.<EntryGrid>getControl("entryentity").selectRows(0);
        parentList.getModel().setValue("parentorg", parentVid, 0);
        assertTrue(parentList.invokeOperation("save").isSuccess());
    }

    /**
     * Among versions with iscurrentversion "0" and datastatus "1", returns the first whose bsed
     * and bsled enclose the date, both ends included; a version that ended yesterday is skipped
     * for today. Throws AssertionError when no version covers the date.
     */
    private static DynamicObject inEffect(long boId, Date date) {
        for (DynamicObject version : DataStore.select("haos_adminorgdetail", new QFilter("boid", "=", boId),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "=", "1"))) {
            if (!version.getDate("bsed").after(date) && !version.getDate("bsled").before(date)) {
                return version;
            }
        }
        throw new AssertionError("no version of " + boId + " in effect");
    }

    /**
     * Returns the first row with iscurrentversion "1" for the org in the given table; get(0)
     * throws when the org has no such row.
     */
    private static DynamicObject current(String entity, long boId) {
        return DataStore.select(entity, new QFilter("adminorg", "=", boId), new QFilter("iscurrentversion", "=", "1")).get(0);
    }

}
