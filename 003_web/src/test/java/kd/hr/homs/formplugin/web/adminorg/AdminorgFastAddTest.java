/*
 * JUnit tests for the fast add bill. Starting from a reset DataStore and the org list, they open
 * the bill under ROOT with type 1040, fill it in and save. They then read DataStore back to check
 * each record the save leaves. Other tests cover save-and-new keeping the change scene and reason
 * for the next bill, refusal of an empty or duplicate name, and keeping a cooperation type when
 * the responsible org is switched.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/** The fast add bill (homs_orgfastchgadd) saves a new org with its version, structure, bill row, change record and message. */
class AdminorgFastAddTest {
    private ListView list;

    @BeforeEach
    void seed() {
        DataStore.reset();
        list = FastChg.openOrgList();
    }

    @Test
    void savingMakesTheOrgItsVersionStructureBillRowChangeRecordAndAddMessage() {
        BaseView bill = FastChg.openAddBill(list, 1040L, FastChg.ROOT);
        bill.getModel().setValue("name", "Sales");
        bill.getModel().setValue("establishmentdate", FastChg.day("2020-03-01"));
        // Setting the establishment date fills effdt with the same day, so the effective date need
        // not be set by hand.
        assertEquals(FastChg.day("2020-03-01"), bill.getModel().getValue("effdt"));
        OperationResult result = bill.invokeOperation("save");
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));

        DynamicObject org = FastChg.current("Sales");
        long boid = org.getLong("boid");
        assertTrue(org.getString("number").startsWith("ADMINORGHR-"), org.getString("number"));
        assertEquals(FastChg.ROOT, org.getLong("parentorg.id"));
        assertEquals(1040L, org.getLong("adminorgtype.id"));
        assertEquals("1", org.getString("enable"));

        // Exactly one version with iscurrentversion 0 exists. It starts on the establishment date
        // and is the version the current row points to through sourcevid.
        List<DynamicObject> versions = DataStore.select("haos_adminorgdetail",
                new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "0"));
        assertEquals(1, versions.size());
        assertEquals(FastChg.day("2020-03-01"), versions.get(0).getDate("bsed"));
        assertEquals(org.getLong("sourcevid"), versions.get(0).getLong("id"));

        // Exactly one current structure row exists; its long number starts with 100000000000
        // followed by !, and its parent is ROOT.
        List<DynamicObject> structs = DataStore.select("haos_adminorgstruct",
                new QFilter("adminorg", "=", boid), new QFilter("iscurrentversion", "=", "1"));
        assertEquals(1, structs.size());
        assertTrue(structs.get(0).getString("structlongnumber").startsWith("100000000000!"));
        assertEquals(FastChg.ROOT, structs.get(0).getLong("parentorg.id"));

        long billId = (Long) bill.getModel().getDataEntity().getPkValue();
        // The bill keeps the id of its homs_batchorgentity row in entryid, and that row links back
        // to the bill by billid and to the new org by boid.
        DynamicObject entry = DataStore.find("homs_batchorgentity", bill.getModel().getDataEntity().getLong("entryid"));
        assertEquals(boid, entry.getLong("adminorg.boid"));
        assertEquals(billId, entry.getLong("billid"));
        // Status C is read from the stored bill, not from the view, so the save must have
        // persisted it.
        assertEquals("C", DataStore.find("homs_orgfastchgadd", billId).getString("billstatus"));

        assertEquals(1, DataStore.select("homs_orgchgrecord", new QFilter("adminorg", "=", boid)).size());
        List<DynamicObject> changes = DataStore.select("homs_orgchgentry", new QFilter("chgbill", "=", billId));
        assertEquals(1, changes.size());
        // One change entry of change type 1010 belongs to this bill, and one change record and one
        // add message exist for the new org.
        assertEquals(1010L, changes.get(0).getLong("changetype"));

        List<DynamicObject> messages = DataStore.select("haos_orgchangemsg", new QFilter("adminorg", "=", boid));
        assertEquals(1, messages.size());
        assertEquals("add", messages.get(0).getString("msgtype"));

        // the saved org opens in its detail page
        BillShowParameter detail = (BillShowParameter) FastChg.shown(bill, "homs_adminorgdetail");
        // The detail page is opened with the version id (sourcevid) as its primary key.
        assertEquals(org.getLong("sourcevid"), ((Number) detail.getPkId()).longValue());
    }

    @Test
    void saveAndNewKeepsTheSceneAndReasonForTheNextOrg() {
        // A change scene tied to change type 1010 and a change reason are inserted so the first
        // bill can pick them.
        DynamicObject scene = DataStore.insert("haos_changescene", "id", 2010L, "number", "2010", "name", "Restructure",
                "orgchangetype", DataStore.find("haos_orgchangetype", 1010L), "enable", "1", "status", "C");
        DataStore.insert("haos_orgchangereason", "id", 3010L, "number", "3010", "name", "Merger", "enable", "1", "status", "C");

        list.clickNode(String.valueOf(FastChg.ROOT));
        list.invokeOperation("addnew");
        BaseView type = FastChg.child(list, "homs_selectorgtypetpl");
        type.getModel().setValue("radiogroupfield", "1040");
        type.click("btnok");
        BaseView first = FastChg.child(list, "homs_orgfastchgadd");
        assertEquals(FastChg.ROOT, ((DynamicObject) first.getModel().getValue("parentorg")).getLong("id"));
        first.getModel().setValue("name", "Sales");
        first.getModel().setValue("establishmentdate", FastChg.day("2020-03-01"));
        first.getModel().setValue("changescene", scene.getLong("id"));
        first.getModel().setValue("changereason", 3010L);
        assertTrue(first.invokeOperation("saveandnew").isSuccess());
        assertNotNull(FastChg.current("Sales"));
        first.close();

        // the list asks again for the type of the next org, whose bill starts with the scene and reason kept
        BaseView nextType = FastChg.child(list, "homs_selectorgtypetpl");
        // The identity checks prove that a new type form and a new bill were opened, not the first
        // ones reused.
        assertFalse(nextType == type);
        nextType.getModel().setValue("radiogroupfield", "1040");
        nextType.click("btnok");
        BaseView next = FastChg.child(list, "homs_orgfastchgadd");
        assertFalse(next == first);
        assertEquals(2010L, ((DynamicObject) next.getModel().getValue("changescene")).getLong("id"));
        assertEquals(3010L, ((DynamicObject) next.getModel().getValue("changereason")).getLong("id"));
        // Only the scene and reason carry over; the name starts empty.
        assertEquals("", next.getModel().getDataEntity().getString("name"));
    }

    @Test
    void anEmptyNameOrOneTakenUnderTheSameParentIsRefused() {
        FastChg.addOrg(list, "Sales", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));

        // Without a name the save fails. With a name already used under ROOT the save also fails,
        // and the first message names the org in brackets.
        BaseView unnamed = FastChg.openAddBill(list, 1040L, FastChg.ROOT);
        unnamed.getModel().setValue("establishmentdate", FastChg.day("2020-03-01"));
        assertFalse(unnamed.invokeOperation("save").isSuccess());

        BaseView twin = FastChg.openAddBill(list, 1040L, FastChg.ROOT);
        twin.getModel().setValue("name", "Sales");
        twin.getModel().setValue("establishmentdate", FastChg.day("2020-03-01"));
        OperationResult sameName = twin.invokeOperation("save");
        assertFalse(sameName.isSuccess());
        assertTrue(sameName.getAllErrorOrValidateInfo().get(0).getMessage().contains("[Sales]"),
                sameName.getAllErrorOrValidateInfo().get(0).getMessage());
        // Two current versions and one bill row remain, so neither refused save wrote an org or a
        // bill row.
        assertEquals(2, DataStore.select("haos_adminorgdetail", new QFilter("iscurrentversion", "=", "1")).size());
        assertEquals(1, DataStore.all("homs_batchorgentity").size());
    }

    @Test
    void switchingTheResponsibleOrgKeepsACooperationTypeTheNewOrgMayUse() {
        DataStore.insert("bos_org", "id", 200000L, "number", "200000", "name", "Branch", "enable", "1", "status", "C");
        long business = FastChg.addCoopType(2000L, "Business");
        BaseView bill = FastChg.openAddBill(list, 1040L, FastChg.ROOT);
        int row = bill.getModel().createNewEntryRow("cooprelentryentity");
        bill.getModel().setValue("coopreltyp", business, row);

        // Changing org raises a masterOrg confirm; answering Yes switches to org 200000, and the
        // cooperation type on the row created earlier must survive.
        bill.getModel().setValue("org", 200000L);
        bill.answerConfirm("masterOrg", MessageBoxResult.Yes);

        assertEquals(200000L, ((DynamicObject) bill.getModel().getValue("org")).getLong("id"));
        DynamicObject type = (DynamicObject) bill.getModel().getValue("coopreltyp", row);
        assertNotNull(type);
        assertEquals(business, type.getLong("id"));
    }
}
