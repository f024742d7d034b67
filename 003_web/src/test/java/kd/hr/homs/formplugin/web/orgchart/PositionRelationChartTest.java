/*
 * Tests the position relation chart form. The seed step saves a position chart style, S02, and two
 * reporting relation types, 1010 and 1020. The positions step builds a chain Manager → Lead → Rep
 * → Trainee plus one dotted-line relation. Each position has two hbpm_positionhr rows that share a
 * boid, and only the row whose id equals the boid is current. The tests open homs_positionrelation
 * and read the last item sent to customcontrolap. Searches name the root position, show level and
 * reporting type. A refresh repeats the last accepted search or, when none was accepted, starts
 * again from the root position.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;
import standin.form.Host;

/** The position relation chart (homs_positionrelation: PositionRelationChartPlugin, PositionRelationServiceHelper). */
class PositionRelationChartTest {
    /**
     * FROM and UNTIL are the bsed and bsled given to every seeded position and relation row.
     * truncateDate drops the time of day.
     */
    private static final Date FROM = HRDateTimeUtils.truncateDate(new Date(0L));
    private static final Date UNTIL = HRDateTimeUtils.truncateDate(new Date(32503593600000L));
    /**
     * The dotted-line type row is kept from the seed step so that the positions step can set it as
     * the relation's reportingtype.
     */
    private DynamicObject dottedLine;

    @BeforeEach
    void seed() {
        DataStore.reset();
        // The chart style must save successfully, because query looks up chart style S02 with
        // get(0).
        long positionCard = CardStyles.make("homs_position_cardstyle", "Position card", "P01", 1110L);
        assertTrue(CardStyles.fillChartStyle("homs_position_chartstyle", "Position chart", "S02", 1110L, positionCard)
                .invokeOperation("save").isSuccess());
        // Type 1010 is used for direct-line searches, and the 1020 row is kept in dottedLine.
        DataStore.insert("hbpm_reportcoreltype", "id", 1010L, "number", "1010", "name", new LocaleString("直线汇报"), "enable", "1");
        dottedLine = DataStore.insert("hbpm_reportcoreltype", "id", 1020L, "number", "1020", "name", new LocaleString("虚线汇报"), "enable", "1");
    }

    /** A position of the position module as it stands in the store: its current row, its version in effect and its work role. */
    private static long position(long boid, String name, String number, long parent, boolean leader) {
        // The work role id is the boid plus 500. For example, Lead 7011 gets role 7511 and Trainee
        // 7031 gets 7531, which are the ids the dotted relation refers to.
        DynamicObject role = DataStore.insert("hbpm_workroles", "id", boid + 500L, "number", number, "name", new LocaleString(name), "enable", "1");
        // Two rows are made per position, for example 7001 and 7002. Only the first is flagged as
        // the current version, and the parent link finds the parent's row by its boid id.
        for (long id : new long[] {boid, boid + 1L}) {
            DataStore.insert("hbpm_positionhr", "id", id, "boid", boid, "name", new LocaleString(name), "number", number,
                    "parent", parent == 0L ? null : DataStore.find("hbpm_positionhr", parent), "workrole", role,
                    "isleader", leader ? "1" : "0", "org", DataStore.find("bos_org", 100000L), "adminorg", DataStore.find("haos_adminorgdetail", 100000L),
                    "enable", "1", "iscurrentversion", id == boid, "datastatus", "1", "initstatus", "2", "bsed", FROM, "bsled", UNTIL);
        }
        return boid;
    }

    /**
     * Each parent is inserted before its child, because position looks up the parent row with
     * DataStore.find.
     */
    private void positions() {
        position(7001L, "Manager", "M01", 0L, true);
        position(7011L, "Lead", "L01", 7001L, false);
        position(7021L, "Rep", "R01", 7011L, false);
        position(7031L, "Trainee", "T01", 7021L, false);
        // the lead also reports on a dotted line to the trainee's role
        DataStore.insert("hbpm_reportingrelation", "id", 8001L, "boid", 8001L, "role", DataStore.find("hbpm_workroles", 7531L),
                "parent", DataStore.find("hbpm_workroles", 7511L), "reportingtype", dottedLine, "enable", "1", "iscurrentversion", false,
                "datastatus", "1", "initstatus", "2", "bsed", FROM, "bsled", UNTIL);
    }

    private static BaseView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("homs_positionrelation");
        return Host.open(parameter, null);
    }

    /**
     * The last sent object is serialized and parsed again, so a JSONObject comes back whatever
     * type the control stored.
     */
    private static JSONObject last(BaseView view) {
        List<Object> sent = ((CustomControl) view.getControl("customcontrolap")).getSentData();
        return JSON.parseObject(JSON.toJSONString(sent.get(sent.size() - 1)));
    }

    /**
     * For example, query("7011", "2", "1010") asks for Lead's subtree two levels deep along direct
     * lines, with today's date and the S02 chart style id.
     */
    private static String query(String position, String showLevel, String reportingType) {
        return "{\"orgs\":[\"100000\"],\"positionId\":\"" + position + "\",\"chartStyleId\":\"" + DataStore.select("homs_chartstyle", new QFilter("number", "=", "S02")).get(0).getPkValue()
                + "\",\"coopreltypes\":[\"" + reportingType + "\"],\"showlevel\":\"" + showLevel + "\",\"datefield\":\""
                + HRDateTimeUtils.format(new Date(), "yyyy-MM-dd") + "\"}";
    }

    @Test
    void thePositionsUnderTheRootToTheShowLevelAndByReportingRelationType() {
        positions();
        BaseView chart = open();
        // On opening, the form sends initData rooted at Manager, the position without a parent.
        JSONObject opened = last(chart);
        assertEquals("initData", opened.getString("eventName"));
        JSONObject root = opened.getJSONObject("data").getJSONObject("positionNodeData");
        assertEquals("Manager", root.getString("text"));
        JSONObject lead = root.getJSONArray("children").getJSONObject(0);
        assertEquals("Lead", lead.getString("text"));
        JSONObject rep = lead.getJSONArray("children").getJSONObject(0);
        assertEquals("Rep", rep.getString("text"));
        // Rep has no children array, so Trainee is left out of the opening tree, which stops after
        // three levels.
        assertNull(rep.getJSONArray("children"));
        assertEquals("7001", opened.getJSONObject("data").getJSONObject("positionId").getString("id"));
        assertEquals("Manager", root.getJSONObject("showFields").getString("name"));

        // A direct-line search from Lead at level 2 returns Lead and Rep only.
        chart.customEvent("customcontrolap", "searchChartData", query("7011", "2", "1010"));
        JSONObject searched = last(chart).getJSONObject("data").getJSONObject("positionNodeData");
        assertEquals("Lead", searched.getString("text"));
        assertEquals(1, searched.getJSONArray("children").size());
        assertNull(searched.getJSONArray("children").getJSONObject(0).getJSONArray("children"));

        // The dotted-line type follows the hbpm_reportingrelation row instead of the parent chain.
        // This puts Trainee alone under Lead.
        chart.customEvent("customcontrolap", "searchChartData", query("7011", "3", "1020"));
        JSONArray dotted = last(chart).getJSONObject("data").getJSONObject("positionNodeData").getJSONArray("children");
        assertEquals(1, dotted.size());
        assertEquals("Trainee", dotted.getJSONObject(0).getString("text"));

        // The empty payload still returns Trainee under Lead, matching the last search.
        chart.customEvent("customcontrolap", "refreshPositionChart", "{}");
        JSONObject refreshed = last(chart);
        assertEquals("refreshPositionChart", refreshed.getString("eventName"));
        assertEquals("Trainee", refreshed.getJSONObject("data").getJSONObject("positionNodeData").getJSONArray("children").getJSONObject(0).getString("text"));
    }

    @Test
    void aSearchWithoutItsPositionIsRefusedAndARefreshFallsBackToTheRootPosition() {
        BaseView chart = open();
        // The form is opened before any position exists, so the opening payload has no tree.
        assertNull(last(chart).getJSONObject("data").get("positionNodeData"));
        positions();
        // A blank positionId is refused with a notification and an empty data object.
        chart.customEvent("customcontrolap", "searchChartData", query("", "3", "1010"));
        assertEquals("“查询岗位”不能为空，请检查。", chart.notifications.get(chart.notifications.size() - 1));
        assertTrue(last(chart).getJSONObject("data").isEmpty());

        // With no accepted search, the refresh falls back to Manager. It also carries the matched
        // chart style under MATCH_CHART_STYLE_KEY.
        chart.customEvent("customcontrolap", "refreshPositionChart", "{}");
        JSONObject refreshed = last(chart).getJSONObject("data");
        assertEquals("Manager", refreshed.getJSONObject("positionNodeData").getString("text"));
        assertEquals("Manager", refreshed.getJSONObject("positionId").getString("name"));
        JSONObject style = refreshed.getJSONObject("MATCH_CHART_STYLE_KEY");
        assertNotNull(style, refreshed.keySet().toString());
        assertEquals("Position chart", style.getString("name"));
    }
}
