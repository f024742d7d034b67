/*
 * JUnit tests for the org tree list. Each test starts from a reset DataStore with Sales and
 * Finance under ROOT and East under Sales, all of type 1040 from 2020-01-01. Tests drive the list
 * by clicking tree nodes, filtering on main orgs, selecting rows by version id and running
 * operations. They check the rows shown, the page cache, and which child forms open with which
 * values.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import standin.DataStore;

/** The org detail tree list shows the orgs of the main org picked and opens the fast change bills for its rows. */
class AdminorgDetailListTest {
    private ListView list;
    private long sales;
    /**
     * List rows and selectRows use version ids (sourcevid), while sales holds the id that tree
     * nodes use.
     */
    private long salesVersion;
    private long eastVersion;
    private long financeVersion;

    @BeforeEach
    void seed() {
        DataStore.reset();
        list = FastChg.openOrgList();
        sales = FastChg.addOrg(list, "Sales", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));
        FastChg.addOrg(list, "East", 1040L, sales, FastChg.day("2020-01-01"));
        FastChg.addOrg(list, "Finance", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));
        salesVersion = FastChg.current("Sales").getLong("sourcevid");
        eastVersion = FastChg.current("East").getLong("sourcevid");
        financeVersion = FastChg.current("Finance").getLong("sourcevid");
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            names.add(row.getString("name"));
        }
        return names;
    }

    @Test
    void showsTheOrgsOfTheMainOrgPicked() {
        // With chkincludechild on, clicking ROOT lists ROOT and all its descendants as 集团, Sales,
        // East, Finance; clicking Sales later lists only Sales and East.
        list.getModel().setValue("chkincludechild", true);
        list.clickNode(String.valueOf(FastChg.ROOT));
        list.filterMainOrg(String.valueOf(FastChg.ROOT));
        assertEquals(Arrays.asList("集团", "Sales", "East", "Finance"), names());
        assertEquals(String.valueOf(FastChg.ROOT), list.getPageCache().get("master_org"));

        list.clickNode(String.valueOf(sales));
        assertEquals(Arrays.asList("Sales", "East"), names());

        // Filtering on main org 200 alone yields no rows. Filtering on ROOT and 200 together
        // leaves master_org unset in the page cache, whereas filtering on ROOT alone set it above.
        list.filterMainOrg("200");
        assertEquals(0, list.getRows().size());
        list.filterMainOrg(String.valueOf(FastChg.ROOT), "200");
        assertNull(list.getPageCache().get("master_org"));
    }

    @Test
    void addnewAsksTheTypeAndOpensTheAddBillUnderTheFocusedOrg() {
        list.clickNode(String.valueOf(sales));
        list.invokeOperation("addnew");
        BaseView type = FastChg.child(list, "homs_selectorgtypetpl");
        // under a department only region and department types are offered
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> radios = (List<Map<String, Object>>) type.controlMetadata.get("flexpanelap").get("items");
        // The offered radio keys are compared by position and then counted, so an extra or
        // reordered type fails the test.
        assertEquals(Arrays.asList("1030", "1040"), Arrays.asList(radios.get(0).get("key"), radios.get(1).get("key")));
        assertEquals(2, radios.size());

        type.getModel().setValue("radiogroupfield", "1030");
        type.click("btnok");
        assertTrue(type.closed);
        // The type form returns the picked key as a Long, and the add bill takes the focused Sales
        // node as parent and ROOT as the responsible org.
        assertEquals(1030L, type.returnData);
        BaseView bill = FastChg.child(list, "homs_orgfastchgadd");
        assertEquals(sales, ((DynamicObject) bill.getModel().getValue("parentorg")).getLong("id"));
        assertEquals(1030L, ((DynamicObject) bill.getModel().getValue("adminorgtype")).getLong("id"));
        assertEquals(FastChg.ROOT, ((DynamicObject) bill.getModel().getValue("org")).getLong("id"));
    }

    /** A person stops Finance from the list, through the fast disable bill. */
    private void disableFinance() {
        list.selectRows(financeVersion);
        list.invokeOperation("stopuse");
        BaseView disable = FastChg.child(list, "homs_orgfastchgdisable");
        // The save must succeed for the later tests to see Finance as disabled.
        disable.getModel().setValue("effdt", FastChg.day("2021-01-01"));
        assertTrue(disable.invokeOperation("save").isSuccess());
    }

    @Test
    void addnewUnderADisabledOrgIsRefused() {
        disableFinance();

        // Tree nodes are addressed by boid, so the disabled Finance is focused through its boid
        // rather than its version id.
        list.clickNode(String.valueOf(FastChg.current("Finance").getLong("boid")));
        list.invokeOperation("addnew");
        assertNull(FastChg.child(list, "homs_selectorgtypetpl"));
        // The last notification must mention 已停用, and the whole list of notifications is passed as
        // the failure message.
        assertTrue(list.notifications.get(list.notifications.size() - 1).contains("已停用"), String.valueOf(list.notifications));
    }

    @Test
    void theTreeFilterDialogShowsOrHidesTheDisabledOrgs() {
        disableFinance();
        String finance = String.valueOf(FastChg.current("Finance").getLong("boid"));

        list.click("btntreefilter");
        BaseView filter = FastChg.child(list, "homs_orgtreefiter");
        // The filter dialog starts with disabled orgs hidden. Turning the checkbox on stores 1 in
        // the list's page cache and puts Finance back in the tree; turning it off removes Finance
        // while Sales stays.
        assertEquals(Boolean.FALSE, filter.getModel().getValue("chkshowdisable"));
        filter.getModel().setValue("chkshowdisable", Boolean.TRUE);
        assertEquals("1", list.getPageCache().get("chkshowdisable"));
        TreeView tree = list.getControl("treeview");
        assertNotNull(tree.find(finance));
        filter.getModel().setValue("chkshowdisable", Boolean.FALSE);
        assertNull(tree.find(finance));
        assertNotNull(tree.find(String.valueOf(sales)));
    }

    @Test
    void parentInfoAndStopOperationsOpenTheirBillsForTheSelectedRows() {
        list.getModel().setValue("chkincludechild", true);
        list.clickNode(String.valueOf(FastChg.ROOT));

        list.selectRows(eastVersion);
        list.invokeOperation("parentchg");
        FormShowParameter parent = FastChg.shown(list, "homs_orgfastchgparent");
        assertEquals(eastVersion, ((Number) parent.getCustomParam("orgid")).longValue());
        assertEquals("East", FastChg.child(list, "homs_orgfastchgparent").getModel().getDataEntity().getString("name"));

        list.invokeOperation("infochg");
        BaseView info = FastChg.child(list, "homs_orgfastchginfo");
        assertEquals(eastVersion, ((DynamicObject) info.getModel().getValue("adminorg")).getLong("id"));

        // Several selected rows are disabled at once, and the disable bill gets one entry row per
        // selected org.
        list.selectRows(eastVersion, financeVersion);
        list.invokeOperation("stopuse");
        assertEquals(Arrays.asList("East", "Finance"), disableRows(FastChg.child(list, "homs_orgfastchgdisable")));
    }

    @Test
    void stopuseDropsAnOrgWithAnEnabledChildAfterAConfirm() {
        list.getModel().setValue("chkincludechild", true);
        list.clickNode(String.valueOf(FastChg.ROOT));
        list.selectRows(salesVersion, financeVersion);
        list.invokeOperation("stopuse");
        // Sales has the enabled child East, so stopuse opens nothing and asks one confirm whose
        // customValue holds only Finance's version id. Answering Yes then opens the disable bill
        // with Finance alone.
        assertNull(FastChg.child(list, "homs_orgfastchgdisable"));
        assertEquals(1, list.confirms.size());
        assertEquals(String.valueOf(financeVersion), list.confirms.get(0).get("customValue"));

        list.answerConfirm("checkOrgStopUse", MessageBoxResult.Yes);
        assertEquals(Arrays.asList("Finance"), disableRows(FastChg.child(list, "homs_orgfastchgdisable")));
    }

    /**
     * Collects the name of each row in the disable bill's entryentity, in entry order.
     */
    private static List<String> disableRows(BaseView disable) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : disable.getModel().getDataEntity().getDynamicObjectCollection("entryentity")) {
            rows.add(row.getString("name"));
        }
        return rows;
    }

    @Test
    void theListRefreshesWhenTheInfoBillCloses() {
        list.getModel().setValue("chkincludechild", true);
        list.clickNode(String.valueOf(FastChg.ROOT));
        list.selectRows(eastVersion);
        list.invokeOperation("infochg");
        BaseView info = FastChg.child(list, "homs_orgfastchginfo");
        info.getModel().setValue("name", "East Branch");
        info.getModel().setValue("effdt", kd.hr.hbp.common.util.HRDateTimeUtils.truncateDate(new java.util.Date()));
        assertTrue(info.invokeOperation("save").isSuccess());
        // After a successful save the list still shows the old name; only closing the info bill
        // refreshes it to East Branch.
        assertTrue(names().contains("East"));
        info.close();
        assertTrue(names().contains("East Branch"), String.valueOf(names()));
    }
}
