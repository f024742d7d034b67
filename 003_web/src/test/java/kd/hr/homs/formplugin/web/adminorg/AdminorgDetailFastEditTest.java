/*
 * JUnit tests that open the org detail form (homs_adminorgdetail) on a version id, with the org
 * list from FastChg as parent. They check which change buttons are hidden and which bills the
 * change operations open. Each test starts from DataStore.reset, so orgs added in one test do not
 * reach the other.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import standin.DataStore;
import standin.form.Host;

/** The detail pop-up of an org hides the change buttons where no change is allowed and opens the change bills. */
class AdminorgDetailFastEditTest {
    private ListView list;

    @BeforeEach
    void seed() {
        DataStore.reset();
        list = FastChg.openOrgList();
    }

    /**
     * The detail page is keyed by a version id, taken from an org's sourcevid, not by its boid.
     */
    private BaseView openDetail(long versionId) {
        BillShowParameter detail = new BillShowParameter();
        detail.setFormId("homs_adminorgdetail");
        detail.setPkId(versionId);
        return Host.open(detail, list);
    }

    @Test
    void theRootHasNoParentChangeAndTheButtonsOfAnOrgOpenItsBills() {
        BaseView root = openDetail(DataStore.find("haos_adminorgdetail", FastChg.ROOT).getLong("sourcevid"));
        // FALSE means the control was hidden and null means no visibility was set, so the root
        // hides parent_chg while info_chg is left as it is.
        assertEquals(Boolean.FALSE, root.visible.get("parent_chg"));
        assertNull(root.visible.get("info_chg"));

        FastChg.addOrg(list, "Sales", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));
        long version = FastChg.current("Sales").getLong("sourcevid");
        BaseView sales = openDetail(version);
        assertNull(sales.visible.get("parent_chg"));
        assertNull(sales.visible.get("info_chg"));
        sales.invokeOperation("parentchg");
        // Running a change operation closes the detail page, and the parent bill receives the
        // version id as its orgid custom parameter.
        assertTrue(sales.closed);
        BillShowParameter parent = (BillShowParameter) FastChg.shown(sales, "homs_orgfastchgparent");
        assertEquals(version, ((Number) parent.getCustomParam("orgid")).longValue());
        assertEquals("Sales", FastChg.child(sales, "homs_orgfastchgparent").getModel().getDataEntity().getString("name"));

        // A fresh detail page is opened because the first one is already closed.
        BaseView again = openDetail(version);
        again.invokeOperation("infochg");
        assertTrue(again.closed);
        BaseView info = FastChg.child(again, "homs_orgfastchginfo");
        assertEquals(version, ((DynamicObject) info.getModel().getValue("adminorg")).getLong("id"));
        assertFalse(info.closed);
    }

    @Test
    void aDisabledOrgHasNoChangeButtons() {
        FastChg.addOrg(list, "Sales", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));
        list.selectRows(FastChg.current("Sales").getLong("sourcevid"));
        list.invokeOperation("stopuse");
        BaseView disable = FastChg.child(list, "homs_orgfastchgdisable");
        // Saving the disable bill dated 2021-01-01 leaves Sales with enable 0, and its detail page
        // then hides both change buttons.
        disable.getModel().setValue("effdt", FastChg.day("2021-01-01"));
        assertTrue(disable.invokeOperation("save").isSuccess());

        BaseView sales = openDetail(FastChg.current("Sales").getLong("sourcevid"));
        assertEquals("0", sales.getModel().getDataEntity().getString("enable"));
        assertEquals(Boolean.FALSE, sales.visible.get("info_chg"));
        assertEquals(Boolean.FALSE, sales.visible.get("parent_chg"));
    }
}
