/*
 * Drives the position list pages end to end: the org tree list, the history list, the
 * change-record list, the business-unit list and the history pickers. Each test saves positions
 * through new bills opened from the tree with Positions.add. It then clicks nodes, links, buttons,
 * operations and custom-control events on the ListViews. It checks the rows each list shows and
 * the child view each action opens, which Positions.last reads as the newest entry of childViews.
 * DataStore.reset runs before every test, and each test builds its own positions.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.form.Host;

class PositionListsTest {

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    /**
     * Collects the "name" field of the list's current rows in list order; the tests compare whole
     * lists, so both order and count matter.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            names.add(row.getString("name"));
        }
        return names;
    }

    /**
     * The current version of the named position. get(0) throws when no such row exists, so the
     * position must already be saved, and when names repeat the first row returned wins.
     */
    private static DynamicObject current(String name) {
        return DataStore.select("hbpm_positionhr", new QFilter("name", "=", name), new QFilter("iscurrentversion", "=", "1")).get(0);
    }

    /**
     * Opens a list page for formId over the rows of billFormId; a null parent opens it at top
     * level, a view parent makes it that view's child.
     */
    private static ListView openList(String formId, String billFormId, BaseView parent) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId(formId);
        list.setBillFormId(billFormId);
        return (ListView) Host.open(list, parent);
    }

    @Test
    void theTreeListShowsTheClickedOrgsPositionsAndOpensThem() {
        // A second org, department 800, gets its own position, so clicking a node is shown to
        // filter the rows by org rather than list everything.
        long sales = Positions.addDepartment(800L, "Sales");
        ListView tree = Positions.openTree();
        Positions.add(tree, "100000", "Head", Positions.day(-10), 0L);
        Positions.add(tree, String.valueOf(sales), "Seller", Positions.day(-10), 0L);
        tree.clickNode(String.valueOf(sales));
        assertEquals(java.util.Collections.singletonList("Seller"), names(tree));
        tree.clickNode("100000");
        assertEquals(java.util.Collections.singletonList("Head"), names(tree));

        DynamicObject head = current("Head");
        // Clicking the name link opens the position bill read-only and passes the pk as the
        // "position" custom parameter, as a string.
        tree.clickLink("name", head.getPkValue());
        BaseView bill = Positions.last(tree);
        assertEquals("homs_positionbill", bill.getFormId());
        assertEquals(String.valueOf(head.getPkValue()), bill.getFormShowParameter().getCustomParam("position"));
        assertEquals("readOnly", bill.getFormShowParameter().getCustomParam("operationStatus"));

        // The change-record operation on the tree opens that list as a new child view.
        tree.invokeOperation("donothing_changerecord");
        assertEquals("homs_positionchangerecord", Positions.last(tree).getFormId());
    }

    @Test
    void aPositionDeletedMeanwhileDoesNotOpen() {
        ListView tree = Positions.openTree();
        Positions.add(tree, "100000", "Head", Positions.day(-10), 0L);
        tree.refresh();
        DynamicObject head = current("Head");
        // The child count before the click lets the test prove that the click opens no page.
        int shown = tree.childViews.size();
        // The row is deleted in DataStore behind the list's back, so the tree still shows it and
        // the click meets a missing position.
        DataStore.delete("hbpm_positionhr", java.util.Collections.singletonList(head.getPkValue()));
        tree.clickLink("name", head.getPkValue());
        assertEquals(shown, tree.childViews.size());
        assertEquals("请检查，数据已被删除。", tree.notifications.get(tree.notifications.size() - 1));
    }

    @Test
    void theHistoryListShowsTheVersionsOfItsDateAndOpensThemAsOfIt() {
        ListView tree = Positions.openTree();
        Positions.add(tree, "100000", "Head", Positions.day(-10), 0L);
        // Clerk's parent is Head's id; the sub-position checks further down rely on this link.
        Positions.add(tree, "100000", "Clerk", Positions.day(-10), current("Head").getLong("id"));
        tree.refresh();
        tree.clickLink("name", current("Clerk").getPkValue());
        BaseView change = Positions.last(tree);
        // propertychange opens the change, the name is edited, and dochange saves it, so Clerk's
        // current version becomes Officer and the Clerk version stays in history.
        change.invokeOperation("propertychange");
        change.getModel().setValue("name", "Officer");
        assertTrue(change.invokeOperation("dochange").isSuccess());

        ListView his = openList("homs_positionhis", "hbpm_positionhr", null);
        his.clickNode("100000");
        // With no date queried, the history list shows the current versions: Head and the renamed
        // Officer.
        assertEquals(java.util.Arrays.asList("Head", "Officer"), names(his));
        // Five days back falls after both positions started on day -10; the date is formatted
        // yyyy-MM-dd, as the query JSON carries it.
        String fiveDaysAgo = new java.text.SimpleDateFormat("yyyy-MM-dd").format(Positions.day(-5));
        // The query event only stores the criteria; refresh applies them, and as of that date the
        // second position is still named Clerk.
        his.customEvent("customcontrolap", "query", "{\"bsed\":\"" + fiveDaysAgo + "\"}");
        his.refresh();
        assertEquals(java.util.Arrays.asList("Head", "Clerk"), names(his));
        // Adding isleader "1" narrows the rows to leader positions, and only Head passes.
        his.customEvent("customcontrolap", "query", "{\"bsed\":\"" + fiveDaysAgo + "\",\"isleader\":\"1\"}");
        his.refresh();
        assertEquals(java.util.Collections.singletonList("Head"), names(his));
        // The date-only query is restored so the rows are Head then Clerk again; get(1) below
        // depends on that order.
        his.customEvent("customcontrolap", "query", "{\"bsed\":\"" + fiveDaysAgo + "\"}");
        his.refresh();

        DynamicObject clerkVersion = his.getRows().get(1);
        // A history row opens the bill as of the queried date: operationStatus showHistory,
        // historyDate equal to the query date, the Clerk version's data, and currentObjectPKId set
        // to its boid rather than the version's pk.
        his.clickLink("name", clerkVersion.getPkValue());
        BaseView bill = Positions.last(his);
        assertEquals("showHistory", bill.getFormShowParameter().getCustomParam("operationStatus"));
        assertEquals(fiveDaysAgo, bill.getFormShowParameter().getCustomParam("historyDate"));
        assertEquals("Clerk", bill.getModel().getDataEntity().getLocaleString("name").getLocaleValue());
        assertEquals(String.valueOf(clerkVersion.getLong("boid")), bill.getFormShowParameter().getCustomParam("currentObjectPKId"));

        // the bill's sub-position page lists the positions under the head as of the bill's date
        tree.clickLink("name", current("Head").getPkValue());
        BaseView headBill = Positions.last(tree);
        // The sub-position list opened from the current Head bill gets only currentObjectPKId, so
        // it lists Head's current child, Officer.
        ListShowParameter sub = new ListShowParameter();
        sub.setFormId("homs_subposition");
        sub.setBillFormId("hbpm_positionhr");
        sub.setCustomParam("currentObjectPKId", headBill.getFormShowParameter().getCustomParam("currentObjectPKId"));
        ListView subList = (ListView) Host.open(sub, headBill);
        assertEquals(java.util.Collections.singletonList("Officer"), names(subList));
        // Row 0 is the Head version as of five days ago; passing its customPKFilter as well makes
        // the sub list show the child as of that date, Clerk.
        his.clickLink("name", his.getRows().get(0).getPkValue());
        BaseView headHistory = Positions.last(his);
        ListShowParameter subHistory = new ListShowParameter();
        subHistory.setFormId("homs_subposition");
        subHistory.setBillFormId("hbpm_positionhr");
        subHistory.setCustomParam("currentObjectPKId", headHistory.getFormShowParameter().getCustomParam("currentObjectPKId"));
        subHistory.setCustomParam("customPKFilter", headHistory.getFormShowParameter().getCustomParam("customPKFilter"));
        assertEquals(java.util.Collections.singletonList("Clerk"), names((ListView) Host.open(subHistory, headHistory)));
    }

    @Test
    void theChangeRecordListShowsTheBillsAndOpensThemForViewing() {
        ListView tree = Positions.openTree();
        Positions.add(tree, "100000", "Head", Positions.day(-10), 0L);
        // One saved position yields one change-record bill, whose row carries the position's name.
        tree.invokeOperation("donothing_changerecord");
        ListView records = (ListView) Positions.last(tree);
        assertEquals(java.util.Collections.singletonList("Head"), names(records));
        Object billId = records.getRows().get(0).getPkValue();
        // The billno link opens the same bill by pk for viewing: print, modify and property change
        // are hidden, and the caption is the position's name.
        records.clickLink("billno", billId);
        BaseView bill = Positions.last(records);
        assertEquals("homs_positionbill", bill.getFormId());
        assertEquals(billId, bill.getModel().getDataEntity().getPkValue());
        assertEquals(Boolean.FALSE, bill.visible.get("bar_print"));
        assertEquals(Boolean.FALSE, bill.visible.get("bar_modify"));
        assertEquals(Boolean.FALSE, bill.visible.get("propertychange"));
        assertEquals("Head", ((BillShowParameter) bill.getFormShowParameter()).getCaption());
    }

    @Test
    void theBusinessUnitListShowsTheUnitsAndTheTreeFilterShowsDisabledOrgs() {
        ListView units = openList("homs_positionbu", "bos_org", null);
        // The business-unit list holds a single unit, org 100000.
        assertEquals(java.util.Collections.singletonList((Object) 100000L), pks(units));

        Positions.addDepartment(800L, "Sales");
        Positions.addDepartment(900L, "Closed");
        // Department 900's rows, detail ids 900 and 901 and struct ids 910 and 911, are disabled;
        // Sales's 800, 801, 810 and 811 stay below the cut and remain enabled.
        for (String entity : new String[]{"haos_adminorgdetail", "haos_adminorgstruct"}) {
            for (DynamicObject row : DataStore.all(entity)) {
                if (row.getLong("id") >= 900L) {
                    row.set("enable", "0");
                    DataStore.save(row);
                }
            }
        }
        // The tree opens after the disabling, and by default it leaves out disabled orgs.
        ListView tree = Positions.openTree();
        kd.bos.form.control.TreeView view = tree.getControl("treeview");
        assertTrue(view.find("800") != null);
        assertTrue(view.find("900") == null);
        // The tree-filter button opens homs_orgmdtreefilter; ticking chkshowdisable there updates
        // the tree, and the control is read again to see the new nodes.
        tree.click("btntreefilter");
        BaseView filter = Positions.last(tree);
        assertEquals("homs_orgmdtreefilter", filter.getFormId());
        filter.getModel().setValue("chkshowdisable", Boolean.TRUE);
        view = tree.getControl("treeview");
        assertTrue(view.find("900") != null);
    }

    private static List<Object> pks(ListView list) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    @Test
    void theHistoryPickersSendThePickedRowToThePage() {
        ListView his = openList("homs_positionhis", "hbpm_positionhr", null);
        // The "org" event opens a bos_org picker; returning the picked row sends it back to the
        // custom control.
        his.customEvent("customcontrolap", "org", "");
        ListView picker = (ListView) Positions.last(his);
        assertEquals("bos_org", picker.getBillFormId());
        picker.selectRows(100000L);
        picker.invokeOperation("returndata");
        kd.bos.ext.form.control.CustomControl control = his.getControl("customcontrolap");
        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> sent = (java.util.Map<String, Object>) control.getSentData().get(0);
        assertEquals("200", sent.get("code"));
        assertEquals("org", sent.get("eventName"));
        com.alibaba.fastjson.JSONObject picked = (com.alibaba.fastjson.JSONObject) sent.get("data");
        assertEquals("100000", picked.getString("id"));
        assertEquals("集团", picked.getString("name"));
    }
}
