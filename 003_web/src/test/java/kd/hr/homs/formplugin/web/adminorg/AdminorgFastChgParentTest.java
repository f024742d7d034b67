/*
 * Drives the fast parent change bill on a tree of Sales and Finance under ROOT, East under Sales
 * and East One under East, all from 2020-01-01. seed() also sets the list to include children and
 * clicks ROOT once, so each test can select East straight away. Tests read the parent selector's
 * choices by running its QFilters over haos_adminorgdetail, then save and compare the stored
 * parent, versions and struct long numbers, where a child's number is its parent's number, a "!"
 * and more.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/** The fast parent change bill (homs_orgfastchgparent) moves an org and its subtree under a new parent. */
class AdminorgFastChgParentTest {
    private ListView list;
    private long east;
    private long eastOne;
    private long finance;

    @BeforeEach
    void seed() {
        DataStore.reset();
        list = FastChg.openOrgList();
        long sales = FastChg.addOrg(list, "Sales", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));
        east = FastChg.addOrg(list, "East", 1040L, sales, FastChg.day("2020-01-01"));
        eastOne = FastChg.addOrg(list, "East One", 1040L, east, FastChg.day("2020-01-01"));
        finance = FastChg.addOrg(list, "Finance", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));
        list.getModel().setValue("chkincludechild", true);
        list.clickNode(String.valueOf(FastChg.ROOT));
    }

    private BaseView openParentBill() {
        // East is selected by the version id of its current row, and the opened bill is looked up
        // by form id.
        list.selectRows(FastChg.current("East").getLong("sourcevid"));
        list.invokeOperation("parentchg");
        return FastChg.child(list, "homs_orgfastchgparent");
    }

    /**
     * Reads the struct row in effect (iscurrentversion "1") for the org; get(0) needs one such row
     * to exist.
     */
    private static String longNumber(long boid) {
        return DataStore.select("haos_adminorgstruct", new QFilter("adminorg", "=", boid),
                new QFilter("iscurrentversion", "=", "1")).get(0).getString("structlongnumber");
    }

    @Test
    void theOrgAndItsChildrenMoveUnderTheNewParent() {
        BaseView bill = openParentBill();
        ListShowParameter pick = bill.beforeF7Select("parentorg", -1);
        List<String> offered = new ArrayList<>();
        // Runs the selector's own filters against the store, so offered holds the names the picker
        // would list.
        for (DynamicObject org : DataStore.select("haos_adminorgdetail",
                pick.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            offered.add(org.getString("name"));
        }
        assertTrue(offered.contains("Finance"), String.valueOf(offered));
        assertTrue(offered.contains("Sales"), String.valueOf(offered));
        // East cannot become its own parent, and neither can anything in its subtree.
        assertTrue(!offered.contains("East") && !offered.contains("East One"), String.valueOf(offered));

        bill.getModel().setValue("parentorg", FastChg.current("Finance").getLong("sourcevid"));
        bill.getModel().setValue("effdt", FastChg.day("2024-01-01"));
        OperationResult result = bill.invokeOperation("save");
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));

        // After the move on 2024-01-01, East's parent is Finance, East's long number starts with
        // Finance's plus "!", and East One's follows East's, so the subtree moved along; East's
        // old version ends 2023-12-31.
        assertEquals(finance, DataStore.find("haos_adminorgdetail", east).getLong("parentorg.id"));
        String financeNumber = longNumber(finance);
        assertTrue(longNumber(east).startsWith(financeNumber + "!"), longNumber(east));
        assertTrue(longNumber(eastOne).startsWith(longNumber(east) + "!"), longNumber(eastOne));
        List<DynamicObject> versions = DataStore.select("haos_adminorgdetail",
                new QFilter("boid", "=", east), new QFilter("iscurrentversion", "=", "0"));
        versions.sort((a, b) -> a.getDate("bsed").compareTo(b.getDate("bsed")));
        assertEquals(2, versions.size());
        assertEquals(FastChg.day("2023-12-31"), versions.get(0).getDate("bsled"));
        assertEquals(finance, versions.get(1).getLong("parentorg.id"));
    }

    @Test
    void aDisabledParentIsRefused() {
        list.selectRows(FastChg.current("Finance").getLong("sourcevid"));
        list.invokeOperation("stopuse");
        BaseView disable = FastChg.child(list, "homs_orgfastchgdisable");
        disable.getModel().setValue("effdt", FastChg.day("2021-01-01"));
        assertTrue(disable.invokeOperation("save").isSuccess());

        BaseView bill = openParentBill();
        bill.getModel().setValue("parentorg", FastChg.current("Finance").getLong("sourcevid"));
        // Finance was disabled from 2021-01-01, so picking it clears the field, and the last
        // notification names [Finance].
        assertNull(bill.getModel().getValue("parentorg"));
        assertTrue(bill.notifications.get(bill.notifications.size() - 1).contains("[Finance]"), String.valueOf(bill.notifications));
    }

    @Test
    void pickingAnotherOrgInTheSelectorLoadsThatOrgsData() {
        BaseView bill = openParentBill();
        assertEquals("East", bill.getModel().getDataEntity().getString("name"));

        bill.beforeF7Select("adminorg", -1);
        bill.getModel().setValue("adminorg", FastChg.current("Finance").getLong("sourcevid"));
        // Picking Finance in the org field asks the select_org confirm; answering Yes reloads the
        // bill with Finance's data, including its present parent ROOT in parentorgold.
        bill.answerConfirm("select_org", MessageBoxResult.Yes);

        assertEquals("Finance", bill.getModel().getDataEntity().getString("name"));
        assertEquals(FastChg.ROOT, bill.getModel().getDataEntity().getLong("parentorgold.id"));
    }

    @Test
    void aSiblingWhoseLongNumberStartsWithTheOrgsIsStillOfferedAsParent() {
        long eastern = FastChg.addOrg(list, "Eastern", 1040L, FastChg.current("Sales").getLong("boid"), FastChg.day("2020-01-01"));
        // the platform's struct numbers need not be of one length: the sibling's long number extends East's
        DynamicObject struct = DataStore.select("haos_adminorgstruct", new QFilter("adminorg", "=", eastern),
                new QFilter("iscurrentversion", "=", "1")).get(0);
        // Eastern's long number becomes East's with a 5 appended, so it begins with East's number
        // but lacks the "!" that marks East's children; the filter must still offer Eastern while
        // keeping East and East One out.
        struct.set("structlongnumber", longNumber(east) + "5");
        DataStore.save(struct);

        ListShowParameter pick = openParentBill().beforeF7Select("parentorg", -1);
        List<String> offered = new ArrayList<>();
        for (DynamicObject org : DataStore.select("haos_adminorgdetail",
                pick.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            offered.add(org.getString("name"));
        }
        assertTrue(offered.contains("Eastern"), String.valueOf(offered));
        assertTrue(!offered.contains("East") && !offered.contains("East One"), String.valueOf(offered));
    }
}
