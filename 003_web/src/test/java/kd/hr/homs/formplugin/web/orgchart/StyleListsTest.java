/*
 * Checks the four style lists: org card, position card, org chart and position chart. Each shows
 * only its own kind, next to that kind's preset row. On the chart style list, the viewdetails
 * operation opens the personal styles of the selected style only. The seed step creates one style
 * of each kind through CardStyles and keeps the two chart style ids, looked up by number, for the
 * personal styles saved later.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.form.Host;

/** The style lists: org and position card and chart styles each list their own, and a chart style shows its personal styles. */
class StyleListsTest {
    /**
     * The ids are read back by number after saving, so the tests don't depend on how ids are
     * assigned.
     */
    private long orgChartStyle;
    private long positionChartStyle;

    @BeforeEach
    void seed() {
        DataStore.reset();
        long orgCard = CardStyles.make("Org card", "C01");
        long positionCard = CardStyles.make("homs_position_cardstyle", "Position card", "P01", 1110L);
        // fillChartStyle returns the filled form. Its save must succeed, or the number lookups
        // below would find no row.
        assertTrue(CardStyles.fillChartStyle("Org chart", "S01", orgCard).invokeOperation("save").isSuccess());
        assertTrue(CardStyles.fillChartStyle("homs_position_chartstyle", "Position chart", "S02", 1110L, positionCard)
                .invokeOperation("save").isSuccess());
        orgChartStyle = DataStore.select("homs_chartstyle", new QFilter("number", "=", "S01")).get(0).getLong("id");
        positionChartStyle = DataStore.select("homs_chartstyle", new QFilter("number", "=", "S02")).get(0).getLong("id");
    }

    /**
     * The names are sorted so the comparison ignores list order. With String ordering, the Latin
     * names sort ahead of the preset names.
     */
    private static List<String> names(String billFormId) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId(billFormId);
        return ((ListView) Host.open(list, null)).getRows().stream().map(row -> row.getString("name")).sorted().collect(Collectors.toList());
    }

    @Test
    void eachListShowsItsOwnStylesAndAChartStyleItsPersonalStyles() {
        // each beside the product's preset style of its kind
        assertEquals(java.util.Arrays.asList("Org card", "组织卡片默认样式"), names("homs_cardstyle"));
        assertEquals(java.util.Arrays.asList("Position card", "岗位卡片默认样式"), names("homs_position_cardstyle"));
        assertEquals(java.util.Arrays.asList("Org chart", "组织图默认样式"), names("homs_chartstyle"));
        assertEquals(java.util.Arrays.asList("Position chart", "岗位图默认样式"), names("homs_position_chartstyle"));

        ListView chart = OrgChartPages.openChart();
        // One personal style is saved per chart style, Compact under the org chart style and Plain
        // under the position chart style, so the detail list must filter by style.
        chart.customEvent("customcontrolap", "savePersonalStyle", "{\"name\":\"Compact\",\"isHideTree\":\"1\","
                + "\"searchChartData\":{\"chartStyleId\":\"" + orgChartStyle + "\",\"currentOrgChartRootNodeId\":\"100000\",\"orgs\":[\"100000\"]}}");
        chart.customEvent("customcontrolap", "savePersonalStyle", "{\"name\":\"Plain\",\"isHideTree\":\"1\","
                + "\"searchChartData\":{\"chartStyleId\":\"" + positionChartStyle + "\",\"currentOrgChartRootNodeId\":\"100000\",\"orgs\":[\"100000\"]}}");
        assertEquals(2, DataStore.all("homs_personalstyle").size());

        ListShowParameter styles = new ListShowParameter();
        styles.setFormId("bos_list");
        styles.setBillFormId("homs_chartstyle");
        ListView list = (ListView) Host.open(styles, null);
        list.selectRows(orgChartStyle);
        // With the org chart style selected, viewdetails opens a child list of its personal
        // styles.
        list.invokeOperation("viewdetails");
        ListView personal = (ListView) list.childViews.get(list.childViews.size() - 1);
        List<DynamicObject> rows = personal.getRows();
        assertEquals(1, rows.size());
        assertEquals("Compact", rows.get(0).getString("name"));
        // The caption is the chart style's name followed by a fixed suffix.
        assertEquals("Org chart-个性化样式列表", personal.getFormShowParameter().getCaption());
    }

    @Test
    void viewingDetailsWithNoChartStyleSelectedOpensNothing() {
        ListShowParameter styles = new ListShowParameter();
        styles.setFormId("bos_list");
        styles.setBillFormId("homs_chartstyle");
        ListView list = (ListView) Host.open(styles, null);
        // With no row selected, viewdetails opens neither a child view nor any other form.
        list.invokeOperation("viewdetails");
        assertTrue(list.childViews.isEmpty());
        assertTrue(list.shownForms.isEmpty());
    }
}
