/*
 * Tests the org chart page with Sales under the root and North under Sales. Before each test a
 * chart style, S01, on a two-content card is also saved. The page is driven as the browser drives
 * it: expanding the tree and clicking nodes, searching, and sending custom events to
 * customcontrolap for chart data and to customcontrolap1 for query conditions and the header org.
 * Each step is checked in the last data that control was sent. Other tests cover a query without a
 * date, a card that shows only the sub-org count, cooperation rows inserted into the store, and a
 * query date before the root existed.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.formplugin.web.orgbatch.BatchBillPages;
import standin.DataStore;

/** The org chart page (homs_orgchart): the left tree, the chart sent to its custom controls, its query events. */
class OrgChartTest {
    /**
     * The ids of the seeded orgs; North is the child of Sales.
     */
    private long sales;
    private long north;

    @BeforeEach
    void seed() {
        DataStore.reset();
        sales = BatchBillPages.fastAddOrg("Sales", 100000L);
        north = BatchBillPages.fastAddOrg("North", sales);
        // the org chart style a person made: its card shows the name and the number of sub-orgs
        long card = CardStyles.make("Org card", "C01");
        // The chart reports this saved style, S01, as its matched style, Org chart.
        assertTrue(CardStyles.fillChartStyle("Org chart", "S01", card).invokeOperation("save").isSuccess());
    }

    /**
     * Builds a query condition; a null date leaves out datefield entirely, which is how the
     * missing-date test reaches its check. The cooperation test swaps the 1010 cooperation type in
     * this text for 2000.
     */
    private String query(String date, long root) {
        return "{" + (date == null ? "" : "\"datefield\":\"" + date + "\",")
                + "\"adminorgtypes\":[\"1010\",\"1040\"],\"coopreltypes\":[\"1010\"],\"teamotclassify\":[\"1010\"],"
                + "\"orgs\":[\"100000\"],\"chartStyleId\":\"1001\",\"showlevel\":\"3\",\"currentOrgChartRootNodeId\":\"" + root + "\"}";
    }

    @Test
    void openingExpandingClickingSearchingAndQueryingChangeTheChart() {
        ListView chart = OrgChartPages.openChart();
        JSONObject opened = OrgChartPages.lastSent(chart, "customcontrolap");
        assertEquals("initData", opened.getString("orgChart"));
        JSONObject root = opened.getJSONObject("data");
        assertEquals("100000", root.getString("id"));
        // the levels under the root that its SQL counts from the org and team rows: Sales, then North
        assertEquals("3", opened.getString("maxLevel"));
        JSONObject salesNode = root.getJSONArray("children").getJSONObject(0);
        assertEquals("Sales", salesNode.getString("text"));
        assertEquals("North", salesNode.getJSONArray("children").getJSONObject(0).getString("text"));
        // the cards' sub-org counts, from its SQL over the team structure rows
        assertEquals(1, root.getJSONObject("showFields").getIntValue("orgcount"));
        assertEquals(1, salesNode.getJSONObject("showFields").getIntValue("orgcount"));
        assertEquals(0, salesNode.getJSONArray("children").getJSONObject(0).getJSONObject("showFields").getIntValue("orgcount"));
        assertEquals("Org chart", opened.getJSONObject("MATCH_CHART_STYLE_KEY").getString("name"));
        // customcontrolap1 receives the header org, which is org 100000 when the chart first
        // opens.
        assertEquals("100000", OrgChartPages.lastSent(chart, "customcontrolap1").getJSONObject("showOrgTeam").getString("id"));
        TreeView tree = chart.getControl("treeview");
        // At first only one node is listed, yet find still reaches North two levels down.
        assertEquals(1, tree.getNodes().size());
        assertNotNull(tree.find(String.valueOf(north)));

        // Expanding Sales adds North as a second node, with the parent id of Sales.
        tree.queryTreeNodeChildren(String.valueOf(sales));
        assertEquals(2, tree.getNodes().size());
        assertEquals("North", tree.getNodes().get(1).getText());
        assertEquals(String.valueOf(sales), tree.getNodes().get(1).getParentid());

        // Clicking a tree node sends that node's chart flagged queryTreeNodeData.
        chart.clickNode(String.valueOf(sales));
        JSONObject clicked = OrgChartPages.lastSent(chart, "customcontrolap");
        assertEquals("queryTreeNodeData", clicked.getString("orgChart"));
        assertEquals("Sales", clicked.getJSONObject("data").getString("text"));

        // Searching for part of a name, Nor, sends a chart rooted at North.
        chart.search("Nor");
        assertEquals("North", OrgChartPages.lastSent(chart, "customcontrolap").getJSONObject("data").getString("text"));

        String today = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");
        // A search with today's date and Sales as the root redraws the chart from Sales and keeps
        // both org types of the query.
        chart.customEvent("customcontrolap", "searchChartData", query(today, sales));
        JSONObject searched = OrgChartPages.lastSent(chart, "customcontrolap");
        assertEquals("Sales", searched.getJSONObject("data").getString("text"));
        assertEquals(2, searched.getJSONArray("showAdminOrgTypes").size());

        // A refresh with an empty body goes back to org 100000, not the Sales root of the previous
        // search.
        chart.customEvent("customcontrolap", "refreshOrgChart", "{}");
        JSONObject refreshed = OrgChartPages.lastSent(chart, "customcontrolap");
        assertEquals("refreshOrgChart", refreshed.getString("orgChart"));
        assertEquals("100000", refreshed.getJSONObject("data").getString("id"));

        // Changing the condition to root North changes the header org that customcontrolap1 shows.
        chart.customEvent("customcontrolap1", "changeQueryCondition", query(today, north));
        JSONObject changed = OrgChartPages.lastSent(chart, "customcontrolap1");
        assertEquals("changeQueryCondition", changed.getString("orgChart"));
        assertEquals("North", changed.getJSONObject("showOrgTeam").getString("name"));

        // A common-condition query with an empty body returns the header to org 100000.
        chart.customEvent("customcontrolap1", "commonConditionQuery", "{}");
        JSONObject common = OrgChartPages.lastSent(chart, "customcontrolap1");
        assertEquals("commonConditionQuery", common.getString("orgChart"));
        assertEquals("100000", common.getJSONObject("showOrgTeam").getString("id"));
        // None of the steps above raised a notification.
        assertTrue(chart.notifications.isEmpty(), chart.notifications.toString());
    }

    @Test
    void aQueryWithoutItsDateIsRefused() {
        ListView chart = OrgChartPages.openChart();
        // A query without datefield raises a notification that names the query date field, answers
        // customcontrolap with code 500, and sends queryError to customcontrolap1.
        chart.customEvent("customcontrolap", "searchChartData", query(null, sales));
        assertTrue(chart.notifications.get(0).contains("“查询日期”"), chart.notifications.toString());
        assertEquals("500", OrgChartPages.lastSent(chart, "customcontrolap").getString("code"));
        assertEquals("queryError", OrgChartPages.lastSent(chart, "customcontrolap1").getString("orgChart"));
    }

    @Test
    void aChartWhoseCardShowsOnlyTheSubOrgCountIsSentWithTheCounts() {
        BaseView card = CardStyles.openNew("homs_cardstyle");
        CardStyles.fill(card, "Count card", "C00");
        // the person takes the name off the card again, leaving only the sub-org count
        card.customEvent("customcontrolap", "edit", "1");
        card.customEvent("customcontrolap", "save", "[" + CardStyles.content(2002L, 10, "下级") + "]");
        assertTrue(card.invokeOperation("save").isSuccess());
        long countCard = DataStore.select("homs_cardstyle", new QFilter("number", "=", "C00")).get(0).getLong("id");
        // Saving this newer chart style makes it the one the chart then matches, as the name Count
        // chart shows.
        assertTrue(CardStyles.fillChartStyle("Count chart", "S00", countCard).invokeOperation("save").isSuccess());

        JSONObject opened = OrgChartPages.lastSent(OrgChartPages.openChart(), "customcontrolap");
        assertEquals("Count chart", opened.getJSONObject("MATCH_CHART_STYLE_KEY").getString("name"));
        JSONObject salesNode = opened.getJSONObject("data").getJSONArray("children").getJSONObject(0);
        // The counts are still sent although the card has no name content: one sub-org for Sales
        // and none for North.
        assertEquals(1, salesNode.getJSONObject("showFields").getIntValue("orgcount"));
        assertEquals(0, salesNode.getJSONArray("children").getJSONObject(0).getJSONObject("showFields").getIntValue("orgcount"));
    }

    @Test
    void twoOrgsCooperatingWithEachOtherShowTheOtherUnderTheRootOfTheCooperationChart() {
        // Cooperation type 2000 is inserted as enabled, and the query below asks for it in place
        // of 1010.
        DynamicObject type = DataStore.insert("haos_teamcoopreltype", "id", 2000L, "number", "2000", "name", new LocaleString("Business"),
                "enable", "1", "status", "C");
        // the org module holds North cooperating with Sales and Sales with North: each relation's current row and its version
        Date from = HRDateTimeUtils.truncateDate(new Date());
        // Each triple is a relation id, the org, and the cooperating org, so North points at Sales
        // and Sales points at North.
        long[][] relations = {{9001L, north, sales}, {9011L, sales, north}};
        for (long[] relation : relations) {
            // Each relation gets two rows that share the boid. The row whose id equals the boid is
            // marked as the current version, and the row with the next id is the other version.
            for (long id : new long[] {relation[0], relation[0] + 1L}) {
                DataStore.insert("haos_orgteamcooprel", "id", id, "boid", relation[0], "org", DataStore.find("haos_adminorgteam", relation[1]),
                        "coopreltype", type, "cooporgteam", DataStore.find("haos_adminorgteam", relation[2]), "index", 1, "enable", "1",
                        "initstatus", "2", "iscurrentversion", id == relation[0], "datastatus", "1", "bsed", from,
                        "bsled", HRDateTimeUtils.truncateDate(new Date(32503593600000L)));
            }
        }
        ListView chart = OrgChartPages.openChart();
        // The query is rooted at Sales with today's date, which falls on or after the rows' start
        // date of today, truncated.
        chart.customEvent("customcontrolap", "searchChartData",
                query(HRDateTimeUtils.format(new Date(), "yyyy-MM-dd"), sales).replace("\"coopreltypes\":[\"1010\"]", "\"coopreltypes\":[\"2000\"]"));
        JSONObject searched = OrgChartPages.lastSent(chart, "customcontrolap").getJSONObject("data");
        assertEquals("Sales", searched.getString("text"));
        assertEquals("North", searched.getJSONArray("children").getJSONObject(0).getString("text"));
    }

    @Test
    void aQueryDateBeforeTheRootWasSetUpShowsNoRootAndNoLevels() {
        ListView chart = OrgChartPages.openChart();
        // Sixty days ago is a date on which the test expects the Sales root not to exist.
        String before = HRDateTimeUtils.format(HRDateTimeUtils.addDay(new Date(), -60), "yyyy-MM-dd");
        chart.customEvent("customcontrolap1", "changeQueryCondition", query(before, sales));
        JSONObject changed = OrgChartPages.lastSent(chart, "customcontrolap1");
        assertEquals("changeQueryCondition", changed.getString("orgChart"));
        // With no root on that date, the header org is an empty object and the level count is
        // zero.
        assertTrue(changed.getJSONObject("showOrgTeam").isEmpty());
        assertEquals(0, changed.getIntValue("showLevel"));
    }
}
