/*
 * Opens both charts right after a reset, with no orgs or styles added. For each chart it checks
 * the first data sent to its custom control. The org chart's root node is 100000, named 集团, with
 * chart style 1001. The position relation chart sends initData with chart style 1002 and no
 * position node data.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import standin.DataStore;
import standin.form.Host;

/** The org chart and the position relation chart open on a fresh store, with the preset data alone. */
class FreshStoreChartsTest {

    @Test
    void bothChartsOpenWithTheirPresetStyles() {
        // The reset is done inside the test because this class has no BeforeEach.
        DataStore.reset();
        ListView orgChart = OrgChartPages.openChart();
        JSONObject org = OrgChartPages.lastSent(orgChart, "customcontrolap");
        assertEquals("100000", org.getJSONObject("data").getString("id"));
        assertEquals("1001", org.getJSONObject("MATCH_CHART_STYLE_KEY").getString("id"));
        assertEquals("集团", org.getJSONObject("data").getJSONObject("showFields").getString("name"));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("homs_positionrelation");
        BaseView positionChart = Host.open(parameter, null);
        JSONObject position = OrgChartPages.lastSent(positionChart, "customcontrolap");
        assertEquals("initData", position.getString("eventName"));
        assertEquals("1002", position.getJSONObject("data").getJSONObject("MATCH_CHART_STYLE_KEY").getString("id"));
        assertNull(position.getJSONObject("data").get("positionNodeData"));
    }
}
