/*
 * Tests the org chart's query schemes, which are stored in bos_filterscheme under form id
 * homs_adminorgchart and driven by events on customcontrolap1. Before each test, Sales is added
 * under the root and North under Sales. The first test follows one scheme through save, set as
 * default, a new chart opening on the scheme's root and org types, a query by the scheme, and
 * delete, after which the chart opens on the root again. The second test checks two refusals: a
 * name that matches another apart from case, and an org that does not exist on the query date.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.formplugin.web.orgbatch.BatchBillPages;
import standin.DataStore;

/** The chart's query schemes (OrgChartSchemePlugin, and OrgChartPlugin reopening a scheme). */
class OrgChartSchemeTest {
    /**
     * The id of Sales, the chart root that the schemes point at.
     */
    private long sales;

    @BeforeEach
    void seed() {
        DataStore.reset();
        sales = BatchBillPages.fastAddOrg("Sales", 100000L);
        BatchBillPages.fastAddOrg("North", sales);
    }

    /**
     * Builds the JSON the page receives for a save. The name is padded with spaces, and the first
     * test reads it back as "Sales view", without the padding. The scheme also names two org
     * types, org 100000, chart style 1001, level 2, and the given chart root.
     */
    private static String scheme(String name, String date, long root) {
        return "{\"schemeName\":\" " + name + " \",\"scheme\":{\"queryDate\":\"" + date + "\",\"adminorgtypes\":[\"1010\",\"1040\"],"
                + "\"orgs\":[\"100000\"],\"chartStyleId\":\"1001\",\"showlevel\":\"2\",\"currentOrgChartRootNodeId\":\"" + root + "\"}}";
    }

    @Test
    void aSavedDefaultSchemeReopensTheChartWithItsConditionsUntilItIsDeleted() {
        ListView chart = OrgChartPages.openChart();
        // Today's date in the yyyy-MM-dd form the scheme uses; the second test shows that an older
        // date such as 2020-06-30 is refused for Sales.
        String today = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");
        chart.customEvent("customcontrolap1", "saveOrUpdateScheme", scheme("Sales view", today, sales));
        JSONObject saved = OrgChartPages.lastSent(chart, "customcontrolap1");
        assertEquals("saveOrUpdateScheme", saved.getString("orgChart"));
        assertEquals("Sales view", saved.getJSONObject("showScheme").getString("schemeName"));
        DynamicObject row = DataStore.all("bos_filterscheme").get(0);
        assertEquals("homs_adminorgchart", row.getString("formid"));
        String schemeId = row.getString("id");

        // The id read from the stored row is what the default, query, and delete events name.
        chart.customEvent("customcontrolap1", "setDefaultScheme", "{\"schemeId\":\"" + schemeId + "\",\"isDefault\":true}");
        assertTrue(DataStore.find("bos_filterscheme", schemeId).getBoolean("isdefault"));
        // The page also answers with the scheme marked default, so the browser can show it that
        // way.
        assertTrue(OrgChartPages.lastSent(chart, "customcontrolap1").getJSONObject("showScheme").getBooleanValue("default"));

        // A new chart page applies the default scheme when it opens, so its first data is rooted
        // at Sales rather than at org 100000.
        ListView reopened = OrgChartPages.openChart();
        JSONObject chartData = OrgChartPages.lastSent(reopened, "customcontrolap");
        assertEquals("initData", chartData.getString("orgChart"));
        assertEquals("Sales", chartData.getJSONObject("data").getString("text"));
        assertEquals(2, chartData.getJSONArray("showAdminOrgTypes").size());

        reopened.customEvent("customcontrolap1", "schemeQueryOrgChart", "{\"schemeId\":\"" + schemeId + "\"}");
        assertEquals("Sales", OrgChartPages.lastSent(reopened, "customcontrolap").getJSONObject("data").getString("text"));

        reopened.customEvent("customcontrolap1", "deleteScheme", "{\"schemeId\":\"" + schemeId + "\"}");
        assertTrue(DataStore.all("bos_filterscheme").isEmpty());
        assertTrue(OrgChartPages.lastSent(reopened, "customcontrolap1").getJSONArray("schemes").isEmpty());
        // Once the default scheme is deleted, a fresh chart opens on org 100000 again.
        assertEquals("100000", OrgChartPages.lastSent(OrgChartPages.openChart(), "customcontrolap").getJSONObject("data").getString("id"));
    }

    @Test
    void aSchemeNamedAsAnotherOrWithoutItsOrgOnTheQueryDateIsNotSaved() {
        ListView chart = OrgChartPages.openChart();
        String today = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");
        chart.customEvent("customcontrolap1", "saveOrUpdateScheme", scheme("Sales view", today, sales));
        // The same name in upper case is refused as a duplicate with code 500, which shows that
        // the name check ignores case.
        chart.customEvent("customcontrolap1", "saveOrUpdateScheme", scheme("SALES VIEW", today, 100000L));
        assertEquals("方案名称重复，请检查。", chart.notifications.get(chart.notifications.size() - 1));
        assertEquals("500", OrgChartPages.lastSent(chart, "customcontrolap1").getString("code"));

        // Sales does not exist on 2020-06-30, so this save is refused as well. A single stored row
        // shows that neither refused save was kept.
        chart.customEvent("customcontrolap1", "saveOrUpdateScheme", scheme("Last year", "2020-06-30", sales));
        assertEquals("查询日期为2020-06-30时，对应的查询组织不存在，请重新选择。", chart.notifications.get(chart.notifications.size() - 1));
        assertEquals(1, DataStore.all("bos_filterscheme").size());
    }
}
