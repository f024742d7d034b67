/*
 * Drives the fast info change bill as a person would: seed() resets the store and adds East (type
 * 1040, under ROOT, from 2020-01-01), and each test opens the bill from the org list, edits its
 * model, saves, then reads the stored rows back. East's dated versions are its haos_adminorgdetail
 * rows with iscurrentversion "0", while FastChg.current reads the one current row. The tests cover
 * the version split, an early date, a type change after a child company left, and a save beside a
 * submitted batch bill.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;

/** The fast info change bill (homs_orgfastchginfo) puts the new name and type in a new version from its effective date. */
class AdminorgFastChgInfoTest {
    private ListView list;
    private long east;

    @BeforeEach
    void seed() {
        DataStore.reset();
        list = FastChg.openOrgList();
        east = FastChg.addOrg(list, "East", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));
    }

    private BaseView openInfoBill() {
        return openFromList("infochg", "homs_orgfastchginfo", "East");
    }

    /**
     * Includes children in the tree filter and clicks ROOT, then selects the org by the version id
     * of its current row (sourcevid) and runs the operation; the bill returned is the last child
     * view with that form id, or null if none was opened.
     */
    private BaseView openFromList(String operation, String formId, String name) {
        list.getModel().setValue("chkincludechild", true);
        list.clickNode(String.valueOf(FastChg.ROOT));
        list.selectRows(FastChg.current(name).getLong("sourcevid"));
        list.invokeOperation(operation);
        return FastChg.child(list, formId);
    }

    private List<DynamicObject> versions() {
        List<DynamicObject> versions = DataStore.select("haos_adminorgdetail",
                new QFilter("boid", "=", east), new QFilter("iscurrentversion", "=", "0"));
        // Oldest first by start date, so index 0 is the version before the change.
        versions.sort((a, b) -> a.getDate("bsed").compareTo(b.getDate("bsed")));
        return versions;
    }

    @Test
    void theNewNameAndTypeStartANewVersionAndTheOldOneEndsTheDayBefore() {
        BaseView info = openInfoBill();
        assertEquals("East", info.getModel().getDataEntity().getString("name"));
        info.getModel().setValue("name", "East Region");
        // The type is chosen through its selector, and the confirm keyed adminorgtype is answered
        // Yes before saving.
        info.beforeF7Select("adminorgtype", -1);
        info.getModel().setValue("adminorgtype", 1030L);
        info.answerConfirm("adminorgtype", MessageBoxResult.Yes);
        info.getModel().setValue("effdt", FastChg.day("2024-06-01"));
        OperationResult result = info.invokeOperation("save");
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));

        // Split at 2024-06-01: version 0 keeps East and type 1040 and ends on 2024-05-31, the day
        // before; version 1 carries East Region and 1030 from 2024-06-01, and the current row, now
        // found by its new name, points to it.
        List<DynamicObject> versions = versions();
        assertEquals(2, versions.size());
        assertEquals("East", versions.get(0).getString("name"));
        assertEquals(1040L, versions.get(0).getLong("adminorgtype.id"));
        assertEquals(FastChg.day("2024-05-31"), versions.get(0).getDate("bsled"));
        assertEquals("East Region", versions.get(1).getString("name"));
        assertEquals(1030L, versions.get(1).getLong("adminorgtype.id"));
        assertEquals(FastChg.day("2024-06-01"), versions.get(1).getDate("bsed"));
        assertEquals("East Region", FastChg.current("East Region").getString("name"));
        assertEquals(versions.get(1).getLong("id"), FastChg.current("East Region").getLong("sourcevid"));
    }

    @Test
    void anEffectiveDateBeforeTheOrgsOwnIsRefused() {
        BaseView info = openInfoBill();
        info.getModel().setValue("name", "East Region");
        info.getModel().setValue("effdt", FastChg.day("2019-06-01"));
        OperationResult result = info.invokeOperation("save");
        assertFalse(result.isSuccess());
        // The refusal quotes East's own establishment date, and no version is written, so East
        // keeps one version and its old name.
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("2020-01-01"));
        assertEquals(1, versions().size());
        assertEquals("East", versions().get(0).getString("name"));
    }

    @Test
    void aCompanyWhoseChildCompanyMovedAwayBeforeMayBecomeADepartment() {
        // Dates count back from today, truncated to the day: both companies (type 1020) start 100
        // days ago, the subsidiary moves 10 days ago, and the type changes today.
        Date today = HRDateTimeUtils.truncateDate(new Date());
        long holding = FastChg.addOrg(list, "Holding", 1020L, FastChg.ROOT, HRDateTimeUtils.addDay(today, -100));
        FastChg.addOrg(list, "Subsidiary", 1020L, holding, HRDateTimeUtils.addDay(today, -100));
        BaseView move = openFromList("parentchg", "homs_orgfastchgparent", "Subsidiary");
        move.getModel().setValue("parentorg", FastChg.current("集团").getLong("sourcevid"));
        move.getModel().setValue("effdt", HRDateTimeUtils.addDay(today, -10));
        OperationResult moved = move.invokeOperation("save");
        assertTrue(moved.isSuccess(), String.valueOf(moved.getAllErrorOrValidateInfo()));

        BaseView info = openFromList("infochg", "homs_orgfastchginfo", "Holding");
        info.beforeF7Select("adminorgtype", -1);
        // Holding goes from company type 1020 to 1040 after its only child company has moved away.
        info.getModel().setValue("adminorgtype", 1040L);
        info.answerConfirm("adminorgtype", MessageBoxResult.Yes);
        info.getModel().setValue("effdt", today);
        OperationResult result = info.invokeOperation("save");
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals(1040L, FastChg.current("Holding").getLong("adminorgtype.id"));
    }

    @Test
    void aCooperationIsAddedWhileASubmittedBatchBillChangesAnotherOrgWithoutCooperations() {
        FastChg.addOrg(list, "West", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));
        // meanwhile a batch change bill renaming West, without cooperations, is submitted
        DynamicObject batch = DataStore.insert("homs_orgbatchchgbill", "billno", "BATCH-001", "billstatus", "B",
                "effdt", FastChg.day("2023-01-01"));
        // West's entry points at its current version row, with ROOT as parent and change type and
        // scene 1030, and it carries no cooperation rows.
        DataStore.insert("homs_batchorgentity", "billid", batch.getPkValue(), "name", "West Region",
                "adminorg", DataStore.find("haos_adminorgdetail", FastChg.current("West").getLong("sourcevid")),
                "parentorg", DataStore.find("haos_adminorgdetail", FastChg.ROOT),
                "changetype", DataStore.find("haos_orgchangetype", 1030L),
                "changescene", DataStore.find("haos_changescene", 1030L));

        long business = FastChg.addCoopType(2000L, "Business");
        BaseView info = openInfoBill();
        // The returned row index is where the cooperation type and the partner org (ROOT) are set.
        int row = info.getModel().createNewEntryRow("cooprelentryentity");
        info.getModel().setValue("coopreltyp", business, row);
        info.getModel().setValue("cooporgteam", FastChg.ROOT, row);
        info.getModel().setValue("effdt", FastChg.day("2024-06-01"));
        OperationResult result = info.invokeOperation("save");
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
    }
}
