/*
 * Drives the org chart list view through its custom-control events and checks what each handler
 * produces. Before every test the DataStore is emptied and one org, Sales, is added. Each test
 * then sends JSON payloads the way the browser control would. It inspects the forms shown, the
 * child views opened and the last payload the chart sent back to a control. Pick lists are opened
 * from customcontrolap1, and their choices come back on that same control, while detail and card
 * events use customcontrolap.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.formplugin.web.orgbatch.BatchBillPages;
import standin.DataStore;

/** The chart's details (OrgChartViewDetailsPlugin): the org's detail, the card editor and the pick lists it opens. */
class OrgChartViewDetailsTest {
    /**
     * The id returned by fastAddOrg is assigned again before every test, so payloads and lookups
     * use this field rather than a fixed number.
     */
    private long sales;

    @BeforeEach
    void seed() {
        // Emptying the store first keeps rows from an earlier test out of the get(0) lookups and
        // the row counts below.
        DataStore.reset();
        sales = BatchBillPages.fastAddOrg("Sales", 100000L);
    }

    /**
     * The F7 or card just opened is taken to be the last entry of childViews. An empty list throws
     * IndexOutOfBoundsException, and a child that is not a list throws ClassCastException.
     */
    private static ListView lastChild(BaseView view) {
        List<IFormView> children = view.childViews;
        return (ListView) children.get(children.size() - 1);
    }

    @Test
    void viewDetailsOpensTheOrgVersionOfTheDate() {
        ListView chart = OrgChartPages.openChart();
        String today = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");
        // Today's date, formatted yyyy-MM-dd, is sent with the boid, so the handler resolves the
        // version in effect today.
        chart.customEvent("customcontrolap", "viewdetails", "{\"boid\":" + sales + ",\"date\":\"" + today + "\"}");
        FormShowParameter shown = chart.shownForms.get(chart.shownForms.size() - 1);
        assertEquals("haos_adminorgdetail", shown.getFormId());
        // The primary key shown is a version row. The next assertion checks only that this row's
        // boid is Sales, so it holds whether or not the version id equals the boid.
        Object version = ((kd.bos.bill.BillShowParameter) shown).getPkId();
        assertEquals(sales, DataStore.find("haos_adminorgdetail", version).getLong("boid"));
        assertEquals(String.valueOf(sales), shown.getCustomParam("boid"));
    }

    @Test
    void theEditedCardComesBackToTheChart() {
        ListView chart = OrgChartPages.openChart();
        // The needShowFields map carries the card's starting values, so simplename "SL" should
        // reach the reply unchanged.
        chart.customEvent("customcontrolap", "cardedit",
                "{\"cardEditType\":\"org\",\"type\":\"edit\",\"needShowFields\":{\"id\":\"" + sales + "\",\"name\":\"Sales\",\"simplename\":\"SL\"}}");
        BaseView card = (BaseView) chart.childViews.get(chart.childViews.size() - 1);
        assertEquals("homs_cardedit", card.getFormShowParameter().getFormId());
        card.getModel().setValue("name", "Sales and Marketing");
        // The card is saved and then closed, and only after closing is the reply expected on
        // customcontrolap. It merges the new name with the untouched fields.
        card.invokeOperation("savecard");
        card.close();
        JSONObject back = OrgChartPages.lastSent(chart, "customcontrolap");
        assertEquals("cardedit", back.getString("orgChart"));
        assertEquals("org", back.getString("cardEditType"));
        JSONObject data = back.getJSONObject("data");
        assertEquals(String.valueOf(sales), data.getString("id"));
        assertEquals("Sales and Marketing", data.getString("name"));
        assertEquals("SL", data.getString("simplename"));
    }

    @Test
    void eachPickListReturnsItsChoice() {
        ListView chart = OrgChartPages.openChart();
        // a personal style saved on the chart before, to pick later
        chart.customEvent("customcontrolap", "savePersonalStyle", "{\"name\":\"Compact\",\"isHideTree\":\"1\","
                + "\"searchChartData\":{\"chartStyleId\":\"1001\",\"currentOrgChartRootNodeId\":\"100000\",\"orgs\":[\"100000\"]}}");
        // After the reset this saved style is the only homs_personalstyle row, so get(0) is its
        // id.
        long compact = DataStore.all("homs_personalstyle").get(0).getLong("id");

        chart.customEvent("customcontrolap1", "openOrgTeamF7", "{}");
        // The current team version is selected, but the reply's id is compared with the Sales
        // boid, not with this row's id.
        long salesTeam = DataStore.select("haos_adminorgteam", new QFilter("boid", "=", sales),
                new QFilter("iscurrentversion", "=", "1")).get(0).getLong("id");
        ListView teams = lastChild(chart);
        teams.selectRows(salesTeam);
        teams.returnAndClose(teams.getSelectedRows());
        JSONObject team = OrgChartPages.lastSent(chart, "customcontrolap1");
        assertEquals("openOrgTeamF7", team.getString("orgChart"));
        assertEquals("Sales", team.getJSONObject("data").getString("name"));
        assertEquals(String.valueOf(sales), team.getJSONObject("data").getString("id"));

        chart.customEvent("customcontrolap1", "openOrgChartStyleF7", "{}");
        ListView chartStyles = lastChild(chart);
        // 1001 is the chart style named in the saved personal style above. Its returned name is
        // the preset chart style's name.
        chartStyles.selectRows(1001L);
        chartStyles.returnAndClose(chartStyles.getSelectedRows());
        JSONObject chartStyle = OrgChartPages.lastSent(chart, "customcontrolap1");
        assertEquals("openOrgChartStyleF7", chartStyle.getString("orgChart"));
        assertEquals("组织图默认样式", chartStyle.getJSONObject("data").getString("name"));

        // The chartStyleId 1001 in the payload matches the saved style, so Compact appears in this
        // list.
        chart.customEvent("customcontrolap1", "openPersonalStyleF7", "{\"chartStyleId\":\"1001\"}");
        ListView personalStyles = lastChild(chart);
        personalStyles.selectRows(compact);
        personalStyles.returnAndClose(personalStyles.getSelectedRows());
        JSONObject personal = OrgChartPages.lastSent(chart, "customcontrolap1");
        // The reply's orgChart value differs from the event name that opened the list.
        assertEquals("personalStyleData", personal.getString("orgChart"));
        assertEquals("Compact", personal.getJSONObject("data").getString("name"));

        chart.customEvent("customcontrolap1", "openAdminOrgTypeF7", "{}");
        ListView types = lastChild(chart);
        // Two types are picked, and the reply keeps them as an array in selection order, so index
        // 1 is 1040.
        types.selectRows(1020L, 1040L);
        types.returnAndClose(types.getSelectedRows());
        JSONObject picked = OrgChartPages.lastSent(chart, "customcontrolap1");
        assertEquals("openAdminOrgTypeF7", picked.getString("orgChart"));
        assertEquals(2, picked.getJSONArray("showAdminOrgTypes").size());
        assertEquals("1040", picked.getJSONArray("showAdminOrgTypes").getJSONObject(1).getString("id"));

        chart.customEvent("customcontrolap1", "openTeamCooprelTypeF7", "{}");
        ListView coopTypes = lastChild(chart);
        coopTypes.selectRows(1010L);
        coopTypes.returnAndClose(coopTypes.getSelectedRows());
        JSONObject coop = OrgChartPages.lastSent(chart, "customcontrolap1");
        assertEquals("openTeamCooprelTypeF7", coop.getString("orgChart"));
        assertEquals("1010", coop.getJSONObject("data").getString("id"));

        chart.customEvent("customcontrolap1", "openOrgF7", "{}");
        ListView orgs = lastChild(chart);
        orgs.selectRows(100000L);
        orgs.returnAndClose(orgs.getSelectedRows());
        JSONObject org = OrgChartPages.lastSent(chart, "customcontrolap1");
        assertEquals("openOrgF7", org.getString("orgChart"));
        assertEquals("100000", org.getJSONArray("orgs").getJSONObject(0).getString("id"));
    }
}
