/*
 * Covers the disable tab of the batch bill and the two chart lists that feed it. Orgs are picked
 * straight into the disable tab or sent from the chart through customEvent, which opens
 * homs_chartdisablelist or homs_chartparentlist prefilled from the orgList JSON. Saving a list
 * writes its rows back to the bill's disable, parent or info tab. The tests also cover refusing an
 * org already changed in the bill and the confirm asked when a disable-list row switches org.
 * Fast-added orgs are referred to by their versionInEffect ids throughout.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import static kd.hr.homs.formplugin.web.orgbatch.BatchBillPages.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;
import standin.DataStore;

/** Job 4: orgs to disable picked into the disable tab, also through the chart's disable list; the chart's parent list fills the parent tab. */
class AdminorgBatchBillDisableTest {
    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void orgsToDisableArePickedAndComeBackFromTheChartLists() {
        long sales = versionInEffect(fastAddOrg("Sales", 100000L));
        long finance = versionInEffect(fastAddOrg("Finance", 100000L));
        long hr = versionInEffect(fastAddOrg("HR", 100000L));
        long ops = versionInEffect(fastAddOrg("Ops", 100000L));
        BaseView bill = newBill();

        pick(bill, "disable", sales);
        // A picked disable row shows the old parent's name and takes scene 1040.
        DynamicObject salesRow = bill.getModel().getEntryEntity("entryentity_disable").get(0);
        assertEquals(sales, salesRow.getLong("disable_adminorg.id"));
        assertEquals("集团", salesRow.getString("disable_oriparentorg_name"));
        assertEquals(1040L, salesRow.getLong("disable_changescene.id"));

        // The disable_org event opens the chart disable list with Finance already in its first
        // row.
        bill.customEvent("customcontrolap", "disable_org", orgList(finance));
        BaseView disableList = lastChild(bill);
        assertEquals("homs_chartdisablelist", disableList.getFormId());
        assertEquals(finance, disableList.getModel().getEntryEntity("entryentity").get(0).getLong("adminorg.id"));
        // The description typed on the list row is carried into the bill's disable row.
        disableList.getModel().setValue("changedescription", "closed down", 0);
        assertTrue(disableList.invokeOperation("save").isSuccess());
        disableList.close();
        DynamicObjectCollection disableRows = bill.getModel().getEntryEntity("entryentity_disable");
        assertEquals(2, disableRows.size());
        assertEquals(finance, disableRows.get(1).getLong("disable_adminorg.id"));
        assertEquals("closed down", disableRows.get(1).getString("disable_changedescription"));
        // The tab caption counts both the picked row and the one from the chart list.
        assertEquals("组织停用(2)", ((TabPage) bill.getControl("tabpageap_disable")).getText().toString());

        bill.customEvent("customcontrolap", "parent_chg", orgList(hr));
        BaseView parentList = lastChild(bill);
        assertEquals("homs_chartparentlist", parentList.getFormId());
        parentList.<EntryGrid>getControl("entryentity").selectRows(0);
        // under Ops (Finance is disabled in this bill, which the chart list's check refuses)
        parentList.getModel().setValue("parentorg", ops, 0);
        assertTrue(parentList.invokeOperation("save").isSuccess());
        parentList.close();
        DynamicObject parentRow = bill.getModel().getEntryEntity("entryentity_parent").get(0);
        assertEquals(hr, parentRow.getLong("parent_adminorg.id"));
        assertEquals(ops, parentRow.getLong("parent_parentorg.id"));
        // The parent name is the chain of names from the top down, joined with underscores.
        assertEquals("集团_Ops", parentRow.getString("parent_parentorg_name"));
    }

    @Test
    void anOrgAlreadyChangedInTheBillIsNotOfferedForDisabling() {
        long sales = versionInEffect(fastAddOrg("Sales", 100000L));
        BaseView bill = newBill();
        pick(bill, "infochg", sales);
        // The number of child views is recorded to show that the refused event opens no page.
        int shown = bill.childViews.size();

        bill.customEvent("customcontrolap", "disable_org", orgList(sales));
        assertEquals(shown, bill.childViews.size());
        assertTrue(bill.notifications.contains("Sales存在本单信息变更中，不可组织停用"));
    }

    @Test
    void anOrgLeftUnderItsOwnParentInTheChartParentListComesBackAsAnInfoChangeWithItsSafeLevel() {
        // A stored safe level with id 1 that the org can reference.
        DataStore.insert("haos_safelevel", "id", 1L, "number", "S1", "name", "Secret", "enable", "1", "status", "C");
        long hr = versionInEffect(fastAddOrg("HR", 100000L));
        // the org was given a safe level earlier
        DynamicObject hrOrg = DataStore.find("haos_adminorgdetail", hr);
        // The safe level is stored on the org before the bill is opened, so the chart list has to
        // carry it from the stored org.
        hrOrg.set("safelevel", 1L);
        DataStore.save(hrOrg);
        BaseView bill = newBill();

        bill.customEvent("customcontrolap", "parent_chg", orgList(hr));
        BaseView parentList = lastChild(bill);
        parentList.<EntryGrid>getControl("entryentity").selectRows(0);
        // HR stays under org 100000, its current parent. The save then yields an info-change row
        // instead of a parent row, and that row carries the safe level.
        parentList.getModel().setValue("parentorg", 100000L, 0);
        assertTrue(parentList.invokeOperation("save").isSuccess());
        parentList.close();

        assertEquals(0, bill.getModel().getEntryEntity("entryentity_parent").size());
        DynamicObject infoRow = bill.getModel().getEntryEntity("entryentity_info").get(0);
        assertEquals(hr, infoRow.getLong("info_adminorg.id"));
        assertEquals(1L, infoRow.getLong("info_safelevel.id"));
    }

    @Test
    void switchingAChartDisableRowToAnotherOrgAndBackAsksAgainAndShowsTheFirstOrgsParentAgain() {
        long finance = versionInEffect(fastAddOrg("Finance", 100000L));
        // East sits under Sales, so its parent differs from Finance's.
        long east = versionInEffect(fastAddOrg("East", fastAddOrg("Sales", 100000L)));
        BaseView bill = newBill();
        bill.customEvent("customcontrolap", "disable_org", orgList(finance));
        BaseView disableList = lastChild(bill);
        disableList.<EntryGrid>getControl("entryentity").selectRows(0);
        // Finance's parent is remembered from the prefilled row, so it can be compared once the
        // row returns to Finance.
        long financeParent = disableList.getModel().getEntryEntity("entryentity").get(0).getLong("parentorg.id");

        // Changing the row's org asks the select_org confirm, and Yes reloads the row, parent
        // included, for East.
        disableList.getModel().setValue("adminorg", east, 0);
        disableList.answerConfirm("select_org", MessageBoxResult.Yes);
        assertNotEquals(financeParent, disableList.getModel().getEntryEntity("entryentity").get(0).getLong("parentorg.id"));
        disableList.getModel().setValue("adminorg", finance, 0);

        // Switching back asks a second time instead of taking Finance's values silently.
        assertEquals(2, disableList.confirms.stream().filter(c -> "select_org".equals(c.get("callBackId"))).count());
        disableList.answerConfirm("select_org", MessageBoxResult.Yes);
        assertEquals(financeParent, disableList.getModel().getEntryEntity("entryentity").get(0).getLong("parentorg.id"));
    }

    /**
     * Builds the chart event payload for one org whose parentId is always 100000.
     */
    private static String orgList(long orgId) {
        return "{\"orgList\":[{\"orgId\":" + orgId + ",\"parentId\":100000}]}";
    }
}
