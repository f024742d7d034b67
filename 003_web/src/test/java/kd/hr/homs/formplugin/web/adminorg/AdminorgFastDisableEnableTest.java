/*
 * Drives the fast disable and enable bills over Sales and Finance under ROOT and East under Sales,
 * all from 2020-01-01, with the list showing disabled orgs and children under ROOT. openFromList
 * selects rows by the version ids of the named orgs' current rows and returns the bill the
 * operation opens. rows() reads the names the bill listed, and versions() returns an org's dated
 * versions oldest first. Tests cover a two-org disable then enable, the validators, refusal while
 * a submitted batch bill holds an org or its parent, and the default change reason.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.formplugin.web.orgbatch.BatchBillPages;
import standin.DataStore;

/** The fast disable and enable bills (homs_orgfastchgdisable, homs_orgfastchgenable), opened from the org list for the rows selected. */
class AdminorgFastDisableEnableTest {
    private ListView list;
    private long sales;
    private long finance;

    @BeforeEach
    void seed() {
        DataStore.reset();
        list = FastChg.openOrgList();
        sales = FastChg.addOrg(list, "Sales", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));
        FastChg.addOrg(list, "East", 1040L, sales, FastChg.day("2020-01-01"));
        finance = FastChg.addOrg(list, "Finance", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));
        // the tree filter's choice: disabled orgs are shown too
        list.getPageCache().put("chkshowdisable", "1");
        list.getModel().setValue("chkincludechild", true);
        list.clickNode(String.valueOf(FastChg.ROOT));
    }

    private static long version(String name) {
        return FastChg.current(name).getLong("sourcevid");
    }

    /**
     * Rows are selected in the order the names are given, and in the first test the bill's entries
     * come out in that same order.
     */
    private BaseView openFromList(String operation, String formId, String... names) {
        Object[] pks = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            pks[i] = version(names[i]);
        }
        list.selectRows(pks);
        list.invokeOperation(operation);
        return FastChg.child(list, formId);
    }

    private static List<String> rows(BaseView bill) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : bill.getModel().getDataEntity().getDynamicObjectCollection("entryentity")) {
            rows.add(row.getString("name"));
        }
        return rows;
    }

    private static List<DynamicObject> versions(long boid) {
        List<DynamicObject> versions = DataStore.select("haos_adminorgdetail",
                new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "0"));
        versions.sort((a, b) -> a.getDate("bsed").compareTo(b.getDate("bsed")));
        return versions;
    }

    @Test
    void twoOrgsAreDisabledInOneBillAndEnabledInAnother() {
        BaseView disable = openFromList("stopuse", "homs_orgfastchgdisable", "East", "Finance");
        // There is one entry per selected org, and the disable bill's change scene defaults to
        // 1040.
        assertEquals(Arrays.asList("East", "Finance"), rows(disable));
        assertEquals(1040L, ((DynamicObject) disable.getModel().getValue("billchangescene")).getLong("id"));
        disable.getModel().setValue("effdt", FastChg.day("2021-01-01"));
        OperationResult disabled = disable.invokeOperation("save");
        assertTrue(disabled.isSuccess(), String.valueOf(disabled.getAllErrorOrValidateInfo()));
        disable.close();

        // Disabling from 2021-01-01 gives each of East and Finance three results: the main row's
        // enable is "0", there are two versions (the first ends 2020-12-31 and the second,
        // disabled, starts 2021-01-01), and there is one change message of type disable. Sales,
        // East's parent, stays enabled, and the bill wrote one homs_batchorgentity row per org.
        long east = FastChg.current("East").getLong("boid");
        for (long boid : new long[]{east, finance}) {
            assertEquals("0", DataStore.find("haos_adminorgdetail", boid).getString("enable"));
            List<DynamicObject> versions = versions(boid);
            assertEquals(2, versions.size());
            assertEquals(FastChg.day("2020-12-31"), versions.get(0).getDate("bsled"));
            assertEquals("0", versions.get(1).getString("enable"));
            assertEquals(FastChg.day("2021-01-01"), versions.get(1).getDate("bsed"));
            assertEquals(1, DataStore.select("haos_orgchangemsg", new QFilter("adminorg", "=", boid),
                    new QFilter("msgtype", "=", "disable")).size());
        }
        assertEquals("1", DataStore.find("haos_adminorgdetail", sales).getString("enable"));
        long disableBill = disable.getModel().getDataEntity().getLong("id");
        assertEquals(2, DataStore.select("homs_batchorgentity", new QFilter("billid", "=", disableBill)).size());

        // Enabling from 2022-01-01 adds a third version: the disabled one now ends 2021-12-31, and
        // the new, enabled one starts 2022-01-01.
        BaseView enable = openFromList("enableuse", "homs_orgfastchgenable", "East", "Finance");
        assertEquals(Arrays.asList("East", "Finance"), rows(enable));
        enable.getModel().setValue("effdt", FastChg.day("2022-01-01"));
        OperationResult enabled = enable.invokeOperation("save");
        assertTrue(enabled.isSuccess(), String.valueOf(enabled.getAllErrorOrValidateInfo()));
        for (long boid : new long[]{east, finance}) {
            assertEquals("1", DataStore.find("haos_adminorgdetail", boid).getString("enable"));
            List<DynamicObject> versions = versions(boid);
            assertEquals(3, versions.size());
            assertEquals(FastChg.day("2021-12-31"), versions.get(1).getDate("bsled"));
            assertEquals("1", versions.get(2).getString("enable"));
            assertEquals(FastChg.day("2022-01-01"), versions.get(2).getDate("bsed"));
        }
    }

    @Test
    void theValidatorsRefuseAnEnabledChildAndDatesBeforeTheOrgsOwn() {
        // an enabled child: the child's row is deleted from the bill (through its confirm) before saving
        BaseView disable = openFromList("stopuse", "homs_orgfastchgdisable", "Sales", "East");
        // Entry row 1 is East, and deleting it goes through the del_row confirm. That leaves only
        // Sales, and because East under it is still enabled, the save fails with [East] in the
        // message.
        disable.<EntryGrid>getControl("entryentity").selectRows(1);
        disable.invokeOperation("deleteentry");
        disable.answerConfirm("del_row", MessageBoxResult.Yes);
        assertEquals(Arrays.asList("Sales"), rows(disable));
        disable.getModel().setValue("effdt", FastChg.day("2021-01-01"));
        OperationResult child = disable.invokeOperation("save");
        assertFalse(child.isSuccess());
        assertTrue(message(child).contains("[East]"), message(child));
        assertEquals("1", DataStore.find("haos_adminorgdetail", sales).getString("enable"));

        // a disable date before the org's own
        BaseView early = openFromList("stopuse", "homs_orgfastchgdisable", "Finance");
        // 2019-06-01 lies before Finance's establishment on 2020-01-01, which the message quotes;
        // nothing is written, so Finance keeps one version.
        early.getModel().setValue("effdt", FastChg.day("2019-06-01"));
        OperationResult earlyDisable = early.invokeOperation("save");
        assertFalse(earlyDisable.isSuccess());
        assertTrue(message(earlyDisable).contains("2020-01-01"), message(earlyDisable));
        assertEquals(1, versions(finance).size());

        // an enable date before the disabled version's own
        early.getModel().setValue("effdt", FastChg.day("2021-01-01"));
        assertTrue(early.invokeOperation("save").isSuccess());
        BaseView enable = openFromList("enableuse", "homs_orgfastchgenable", "Finance");
        enable.getModel().setValue("effdt", FastChg.day("2020-06-01"));
        OperationResult earlyEnable = enable.invokeOperation("save");
        assertFalse(earlyEnable.isSuccess());
        assertTrue(message(earlyEnable).contains("2021-01-01"), message(earlyEnable));
        assertEquals("0", DataStore.find("haos_adminorgdetail", finance).getString("enable"));
    }

    @Test
    void anOrgOrAParentInAnInFlightBillIsRefused() {
        BaseView disableEast = openFromList("stopuse", "homs_orgfastchgdisable", "East");
        disableEast.getModel().setValue("effdt", FastChg.day("2021-01-01"));
        assertTrue(disableEast.invokeOperation("save").isSuccess());
        // The Finance bill is opened before the batch bill exists and is saved only after the
        // batch bill is inserted.
        BaseView disableFinance = openFromList("stopuse", "homs_orgfastchgdisable", "Finance");

        // meanwhile a batch change bill disabling Sales and Finance is submitted
        DynamicObject batch = DataStore.insert("homs_orgbatchchgbill", "billno", "BATCH-001", "billstatus", "B",
                "effdt", FastChg.day("2023-01-01"));
        for (String name : new String[]{"Sales", "Finance"}) {
            // Each batch entry points at the org's current version row, with ROOT as parent and
            // change type and scene 1040, on bill BATCH-001 with billstatus B.
            DataStore.insert("homs_batchorgentity", "billid", batch.getPkValue(), "name", name,
                    "adminorg", DataStore.find("haos_adminorgdetail", version(name)),
                    "parentorg", DataStore.find("haos_adminorgdetail", FastChg.ROOT),
                    "changetype", DataStore.find("haos_orgchangetype", 1040L),
                    "changescene", DataStore.find("haos_changescene", 1040L));
        }

        disableFinance.getModel().setValue("effdt", FastChg.day("2021-01-01"));
        // Finance sits in BATCH-001, so the save is refused with that bill number in the message,
        // and Finance stays enabled.
        OperationResult inFlight = disableFinance.invokeOperation("save");
        assertFalse(inFlight.isSuccess());
        assertTrue(message(inFlight).contains("BATCH-001"), message(inFlight));
        assertEquals("1", DataStore.find("haos_adminorgdetail", finance).getString("enable"));

        // East cannot be enabled while its parent is being disabled
        int shown = list.childViews.size();
        list.selectRows(version("East"));
        list.invokeOperation("enableuse");
        assertEquals(shown, list.childViews.size());
        assertEquals(1, list.confirms.size());
        assertEquals("", list.confirms.get(0).get("customValue"));
    }

    /**
     * Returns the first error or validation message of a result; every caller here reads it after
     * a failed save.
     */
    private static String message(OperationResult result) {
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    @Test
    void theOnlyReasonOfTheDisableSceneIsFilledIn() {
        // A reason R1 Closure with id 7001 is added for scene 1040 before the bill opens, and the
        // bill fills it in as billchangereason next to that scene.
        BatchBillPages.addReasonOfScene(7001L, "R1", "Closure", 1040L);

        BaseView disable = openFromList("stopuse", "homs_orgfastchgdisable", "Finance");
        assertEquals(1040L, ((DynamicObject) disable.getModel().getValue("billchangescene")).getLong("id"));
        DynamicObject reason = (DynamicObject) disable.getModel().getValue("billchangereason");
        assertEquals(7001L, reason.getLong("id"));
        assertEquals("Closure", reason.getString("name"));
    }
}
