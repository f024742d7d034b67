/*
 * Drives the cube chart of the batch change bill through BaseView. Each test starts from a reset
 * DataStore with three fast-added orgs and a new bill. Changes are made by sending customEvent
 * calls to customcontrolap, which open child pages, or by picking orgs into tabs. The test then
 * invokes to_magic and reads the last JSON payload sent to the control. Chart node ids are
 * versions from versionInEffect, while bill rows hold boids. Helpers rename through the chart's
 * info page, parse the last payload, find nodes by id and build the undo payload.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;

/**
 * The batch change bill's cube chart (customcontrolap): the data it is sent and the events it sends back.
 */
public class CubeChartTest {

    /**
     * Boids of the three orgs; chart nodes are matched by their versions in effect, not by these
     * ids.
     */
    private long sales;
    private long east;
    private long west;
    /**
     * A fresh bill for each test, and the target of every chart event.
     */
    private BaseView bill;

    @BeforeEach
    public void setUp() {
        DataStore.reset();
        // orgs made earlier through the fast add bill: Sales and West under the root, East under Sales
        sales = BatchBillPages.fastAddOrg("Sales", 100000L);
        // East sits under Sales, giving a two-level subtree for the chart tests.
        east = BatchBillPages.fastAddOrg("East", sales);
        west = BatchBillPages.fastAddOrg("West", 100000L);
        bill = BatchBillPages.newBill();
    }

    @Test
    public void chartShowsTheBillsChangesAndFollowsItsToggleAndRoot() {
        // The rename comes before to_magic because the chart refuses a bill with no change rows.
        renameThroughChart(east, "East Sales");
        bill.invokeOperation("to_magic");

        JSONObject init = lastChartData();
        assertEquals("init", init.getString("eventName"));
        JSONObject root = init.getJSONObject("data");
        // the smallest subtree holding the change: Sales, with East renamed and marked as an info change
        assertEquals(String.valueOf(BatchBillPages.versionInEffect(sales)), root.getString("id"));
        // The subtree's root is Sales, the parent of the only changed org.
        JSONObject child = root.getJSONArray("children").getJSONObject(0);
        assertEquals(String.valueOf(BatchBillPages.versionInEffect(east)), child.getString("id"));
        assertEquals("East Sales", child.getString("text"));
        // Change type codes end in '_S'; here 1030 is the info change made by the rename.
        assertEquals("1030_S", child.getString("changeType"));
        // Here showLevel is 2, the depth of the Sales–East subtree.
        assertEquals(2, init.getIntValue("showLevel"));

        // Toggling display_chgorg resends the data with onlyChangeOrg set to 1.
        bill.getModel().setValue("display_chgorg", true);
        assertEquals(1, lastChartData().getIntValue("onlyChangeOrg"));

        // exchange_root: pick the root org in the list the chart opens
        bill.customEvent("customcontrolap", "exchange_root", BatchBillPages.orgList(BatchBillPages.versionInEffect(east), BatchBillPages.versionInEffect(sales)));
        // orgList sends the node the event is about and its parent in the chart, here East under
        // Sales. The event opens a picker list.
        ListView picker = (ListView) BatchBillPages.lastChild(bill);
        picker.selectRows(BatchBillPages.versionInEffect(100000L));
        // Returning the root re-roots the chart and stores the chosen version in the page cache
        // under exchange_root.
        picker.returnAndClose(picker.getSelectedRows());
        JSONObject rerooted = lastChartData().getJSONObject("data");
        assertEquals(String.valueOf(BatchBillPages.versionInEffect(100000L)), rerooted.getString("id"));
        assertEquals(String.valueOf(BatchBillPages.versionInEffect(100000L)), bill.getPageCache().get("exchange_root"));
    }

    @Test
    public void aChangedOrgWithAChildIsNoLeafBelowAnotherChangedOrg() {
        // East One sits under East, so renamed East has a child in the payload and is not a leaf,
        // though Sales above it is changed too.
        long eastOne = BatchBillPages.fastAddOrg("East One", east);
        renameThroughChart(sales, "Sales Group");
        renameThroughChart(east, "East Sales");
        bill.invokeOperation("to_magic");

        JSONObject root = lastChartData().getJSONObject("data");
        JSONObject renamedEast = findNode(root, String.valueOf(BatchBillPages.versionInEffect(east)));
        assertEquals(String.valueOf(BatchBillPages.versionInEffect(eastOne)), renamedEast.getJSONArray("children").getJSONObject(0).getString("id"));
        assertFalse(renamedEast.getBooleanValue("leaf"));
    }

    @Test
    public void chartEventsOpenTheirPagesAndChangeTheBillsRows() {
        renameThroughChart(east, "East Sales");
        bill.invokeOperation("to_magic");

        // parent_chg: East moves under West in the chart's parent list
        bill.customEvent("customcontrolap", "parent_chg", BatchBillPages.orgList(BatchBillPages.versionInEffect(east), BatchBillPages.versionInEffect(sales)));
        // parent_chg opens the chart parent list. Selecting row 0, setting parentorg to West's
        // version and saving writes a parent row into the bill, keyed by boids.
        BaseView parentList = BatchBillPages.lastChild(bill);
        assertEquals("homs_chartparentlist", parentList.getFormId());
        parentList.<EntryGrid>getControl("entryentity").selectRows(0);
        parentList.getModel().setValue("parentorg", BatchBillPages.versionInEffect(west), 0);
        assertTrue(parentList.invokeOperation("save").isSuccess());
        DynamicObject parentRow = bill.getModel().getEntryEntity("entryentity_parent").get(0);
        assertEquals(east, parentRow.getLong("parent_adminorg.boid"));
        assertEquals(west, parentRow.getLong("parent_parentorg.boid"));
        // After the move the chart is resent: East is marked 1020_S with West's version as
        // parentid.
        JSONObject moved = findNode(lastChartData().getJSONObject("data"), String.valueOf(BatchBillPages.versionInEffect(east)));
        assertEquals("1020_S", moved.getString("changeType"));
        assertEquals(String.valueOf(BatchBillPages.versionInEffect(west)), moved.getString("parentid"));

        // disable_org: Sales is disabled through the chart's disable list
        bill.customEvent("customcontrolap", "disable_org", BatchBillPages.orgList(BatchBillPages.versionInEffect(sales), BatchBillPages.versionInEffect(100000L)));
        // disable_org opens the disable list, and saving it as it is adds Sales to the disable
        // tab. The resent disable_org payload holds an array of nodes as its data.
        BaseView disableList = BatchBillPages.lastChild(bill);
        assertEquals("homs_chartdisablelist", disableList.getFormId());
        assertTrue(disableList.invokeOperation("save").isSuccess());
        disableList.close();
        assertEquals(sales, bill.getModel().getEntryEntity("entryentity_disable").get(0).getLong("disable_adminorg.boid"));
        JSONObject disabled = lastChartData();
        assertEquals("disable_org", disabled.getString("eventName"));
        assertEquals("1040_S", disabled.getJSONArray("data").getJSONObject(0).getString("changeType"));

        // add_org: a new department under West (the parent the chart sends), through the org type choice and the add page
        bill.customEvent("customcontrolap", "add_org", BatchBillPages.orgList(BatchBillPages.versionInEffect(west), BatchBillPages.versionInEffect(west)));
        // add_org first opens the org type choice (1040 is returned), then the add page, which
        // takes West from the event as its parent.
        BaseView typeSelect = BatchBillPages.lastChild(bill);
        assertEquals("homs_selectorgtypetpl", typeSelect.getFormId());
        typeSelect.returnAndClose(1040L);
        BaseView add = BatchBillPages.lastChild(bill);
        assertEquals("homs_batchorgentityadd", add.getFormId());
        assertEquals(west, add.getModel().getDataEntity().getLong("parentorg.boid"));
        add.getModel().setValue("name", "North");
        add.getModel().setValue("establishmentdate", HRDateTimeUtils.truncateDate(new Date()));
        assertTrue(add.invokeOperation("save").isSuccess());
        add.close();
        assertEquals("North", bill.getModel().getEntryEntity("entryentity_add").get(0).getString("add_name"));
        JSONObject added = lastChartData().getJSONArray("data").getJSONObject(0);
        assertEquals("1010_S", added.getString("changeType"));
        assertEquals(String.valueOf(BatchBillPages.versionInEffect(west)), added.getString("parentid"));

        // edit_detail of East opens its stored parent row
        bill.customEvent("customcontrolap", "edit_detail", BatchBillPages.orgList(BatchBillPages.versionInEffect(east), BatchBillPages.versionInEffect(west)));
        // edit_detail on a changed org opens the stored row of its change, here the parent row
        // saved above, loaded by the same id.
        BaseView detail = BatchBillPages.lastChild(bill);
        assertEquals("homs_batchorgentityparent", detail.getFormId());
        assertEquals(parentRow.getLong("id"), detail.getModel().getDataEntity().getLong("id"));
    }

    @Test
    public void undoAdjustmentRemovesTheOrgsRowsOnlyAfterYes() {
        renameThroughChart(east, "East Sales");
        bill.invokeOperation("to_magic");

        // an org without a change in the bill: nothing to undo
        bill.customEvent("customcontrolap", "undo_adjustment", undoList(BatchBillPages.versionInEffect(west)));
        // West has no change in this bill, so undo only notifies and asks no confirm.
        assertTrue(bill.notifications.get(bill.notifications.size() - 1).contains("请先对选中组织进行调整"));
        assertTrue(bill.confirms.isEmpty());

        bill.customEvent("customcontrolap", "cancel_operation", undoList(BatchBillPages.versionInEffect(east)));
        // cancel_operation asks the undo_adjustment confirm too; answering Cancel keeps East's
        // info row.
        bill.answerConfirm("undo_adjustment", MessageBoxResult.Cancel);
        assertEquals(1, bill.getModel().getEntryEntity("entryentity_info").size());

        bill.customEvent("customcontrolap", "undo_adjustment", undoList(BatchBillPages.versionInEffect(east)));
        // Only a Yes answer removes East's info row.
        bill.answerConfirm("undo_adjustment", MessageBoxResult.Yes);
        assertEquals(0, bill.getModel().getEntryEntity("entryentity_info").size());
    }

    @Test
    public void undoFromTheChartRemovesAnOrgPickedIntoTheInfoTab() {
        // East is picked into the info tab directly, not through the chart, and undo from the
        // chart still removes it.
        BatchBillPages.pick(bill, "infochg", BatchBillPages.versionInEffect(east));
        bill.invokeOperation("to_magic");

        bill.customEvent("customcontrolap", "undo_adjustment", undoList(BatchBillPages.versionInEffect(east)));
        bill.answerConfirm("undo_adjustment", MessageBoxResult.Yes);

        assertEquals(0, bill.getModel().getEntryEntity("entryentity_info").size());
    }

    @Test
    public void undoRemovesEveryRowOfAnOrgThatIsDisabledAndChangedInTheBill() {
        // East ends up in both the disable tab and the info tab. A single undo clears both, and no
        // stored row is left for the bill.
        BatchBillPages.pick(bill, "disable", BatchBillPages.versionInEffect(east));
        bill.invokeOperation("to_magic");
        renameThroughChart(east, "East Sales");
        assertEquals(1, bill.getModel().getEntryEntity("entryentity_disable").size());
        assertEquals(1, bill.getModel().getEntryEntity("entryentity_info").size());

        bill.customEvent("customcontrolap", "undo_adjustment", undoList(BatchBillPages.versionInEffect(east)));
        bill.answerConfirm("undo_adjustment", MessageBoxResult.Yes);

        assertEquals(0, bill.getModel().getEntryEntity("entryentity_disable").size());
        assertEquals(0, bill.getModel().getEntryEntity("entryentity_info").size());
        assertTrue(BatchBillPages.storedRows(bill.getModel().getDataEntity().getLong("id")).isEmpty());
    }

    @Test
    public void chartNeedsAChangeAndDisableOrgRefusesAnOrgAlreadyChanged() {
        // With no change rows, to_magic only notifies and sends the control nothing.
        bill.invokeOperation("to_magic");
        assertTrue(bill.notifications.get(0).contains("图形化检查需要至少添加一条组织调整记录"));
        assertTrue(((CustomControl) bill.getControl("customcontrolap")).getSentData().isEmpty());

        renameThroughChart(east, "East Sales");
        // disable_org on East, already renamed in this bill, opens no page (shownForms keeps its
        // size) and notifies with the org's name.
        int shown = bill.shownForms.size();
        bill.customEvent("customcontrolap", "disable_org", BatchBillPages.orgList(BatchBillPages.versionInEffect(east), BatchBillPages.versionInEffect(sales)));
        assertEquals(shown, bill.shownForms.size());
        assertEquals("East存在本单信息变更中，不可组织停用", bill.notifications.get(bill.notifications.size() - 1));
    }

    @Test
    public void infoPageFromTheChartOffersOnlyTheReasonsOfItsChangeScene() {
        // reasons an administrator keeps, one of them configured for the info change scene
        BatchBillPages.addReasonOfScene(7001L, "R1", "Merger", 1030L);
        // 7001 is tied to scene 1030, and 7002 is an enabled reason tied to no scene.
        DataStore.insert("haos_orgchangereason", "id", 7002L, "number", "R2", "name", "Other", "enable", "1", "status", "C");

        bill.customEvent("customcontrolap", "info_chg", BatchBillPages.orgList(BatchBillPages.versionInEffect(east), BatchBillPages.versionInEffect(sales)));
        // beforeF7Select on changereason of the info page returns the list parameter. Its only
        // filter is on id and holds 7001 but not 7002.
        ListShowParameter reasons = BatchBillPages.lastChild(bill).beforeF7Select("changereason", -1);

        List<QFilter> filters = reasons.getListFilterParameter().getQFilters();
        assertEquals(1, filters.size());
        assertEquals("id", filters.get(0).getProperty());
        assertTrue(String.valueOf(filters.get(0).getValue()).contains("7001"));
        assertTrue(!String.valueOf(filters.get(0).getValue()).contains("7002"));
    }

    private void renameThroughChart(long boId, String name) {
        // Opens the info page for the org's version with parent 0, sets the name and saves. The
        // page has to close itself on success.
        bill.customEvent("customcontrolap", "info_chg", BatchBillPages.orgList(BatchBillPages.versionInEffect(boId), 0L));
        BaseView info = BatchBillPages.lastChild(bill);
        assertEquals("homs_batchorgentityinfo", info.getFormId());
        info.getModel().setValue("name", name);
        OperationResult result = info.invokeOperation("save");
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertTrue(info.closed);
    }

    private JSONObject lastChartData() {
        // Each send is appended. The last one is round-tripped through JSON text so it reads as a
        // JSONObject whatever type was sent.
        List<Object> sent = ((CustomControl) bill.getControl("customcontrolap")).getSentData();
        assertNotNull(sent);
        return JSON.parseObject(JSON.toJSONString(sent.get(sent.size() - 1)));
    }

    private static JSONObject findNode(JSONObject node, String id) {
        // Depth-first search by id string through the children arrays. It returns null when no
        // node matches.
        if (id.equals(node.getString("id"))) {
            return node;
        }
        if (node.getJSONArray("children") != null) {
            for (int i = 0; i < node.getJSONArray("children").size(); i++) {
                JSONObject found = findNode(node.getJSONArray("children").getJSONObject(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String undoList(long orgVid) {
        // Undo payload: one org by version id, with an empty children array.
        return "{\"orgList\":[{\"orgid\":" + orgVid + ",\"children\":[]}]}";
    }

}
