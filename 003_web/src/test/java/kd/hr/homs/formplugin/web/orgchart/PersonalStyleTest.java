/*
 * Covers personal styles saved and updated through the org chart's customcontrolap events and
 * listed in the homs_personalstyle list. The style helper builds the event payload: with a null id
 * it makes a save, and with an id it makes an update. The tests check the stored row, the reply
 * sent back, notifications, the refusal of a second style with the same name and chart style, and
 * an update attempted after the row was deleted from its list.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hr.homs.formplugin.web.orgbatch.BatchBillPages;
import standin.DataStore;
import standin.form.Host;

/** Personal styles saved and updated from the chart (OrgChartPersonStylePlugin) and their list (PersonalStyleListPlugin). */
class PersonalStyleTest {

    @BeforeEach
    void seed() {
        DataStore.reset();
        BatchBillPages.fastAddOrg("Sales", 100000L);
    }

    /**
     * Builds the payload, padding the name with a space on each side. For example, style(null,
     * "Compact") has no id key and the name " Compact ", yet the stored name is asserted as
     * "Compact". showlevel "2" should survive inside content_tag.
     */
    private static String style(String id, String name) {
        return "{" + (id == null ? "" : "\"id\":\"" + id + "\",") + "\"name\":\" " + name + " \",\"isHideTree\":\"1\","
                + "\"searchChartData\":{\"chartStyleId\":\"1001\",\"currentOrgChartRootNodeId\":\"100000\",\"orgs\":[\"100000\"],\"showlevel\":\"2\"}}";
    }

    @Test
    void aPersonalStyleIsSavedUpdatedAndListed() {
        ListView chart = OrgChartPages.openChart();
        chart.customEvent("customcontrolap", "savePersonalStyle", style(null, "Compact"));
        // Filtering by event name picks the save reply even if other replies follow it on the same
        // control.
        JSONObject saved = OrgChartPages.lastSent(chart, "customcontrolap", "savePersonalStyle");
        DynamicObject row = DataStore.all("homs_personalstyle").get(0);
        assertEquals(row.getString("id"), saved.getString("data"));
        assertEquals("Compact", row.getString("name"));
        assertEquals(1001L, row.getLong("chartstyle.id"));
        assertEquals(100000L, row.getLong("rootorg.id"));
        // content_tag holds the saved payload as JSON, so showlevel is read back from its nested
        // searchChartData.
        assertEquals("2", JSONObject.parseObject(row.getString("content_tag")).getJSONObject("searchChartData").getString("showlevel"));
        assertTrue(chart.notifications.contains("个性化样式“Compact”保存成功"), chart.notifications.toString());
        // The isHideTree flag from the save is passed on to the second control.
        assertEquals("1", OrgChartPages.lastSent(chart, "customcontrolap1").getString("isHideTree"));

        chart.customEvent("customcontrolap", "updatePersonalStyle", style(row.getString("id"), "Compact wide"));
        assertEquals(row.getString("id"), OrgChartPages.lastSent(chart, "customcontrolap", "updatePersonalStyle").getString("data"));
        // The update rewrites the same row in place, so the count stays at one.
        assertEquals(1, DataStore.all("homs_personalstyle").size());
        assertEquals("Compact wide", DataStore.find("homs_personalstyle", row.getPkValue()).getString("name"));

        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("homs_personalstyle");
        // The list is opened with the chart as its parent view, and it lists the single renamed
        // style.
        List<DynamicObject> rows = ((ListView) Host.open(list, chart)).getRows();
        assertEquals(1, rows.size());
        assertEquals("Compact wide", rows.get(0).getString("name"));
    }

    @Test
    void aSecondStyleOfTheSameNameForTheChartStyleIsRefused() {
        ListView chart = OrgChartPages.openChart();
        chart.customEvent("customcontrolap", "savePersonalStyle", style(null, "Compact"));
        // An identical second save, which is expected to be refused.
        chart.customEvent("customcontrolap", "savePersonalStyle", style(null, "Compact"));
        JSONObject refused = OrgChartPages.lastSent(chart, "customcontrolap", "savePersonalStyle");
        // The refusal comes back as errorInfo on the reply, and a notification is also shown. The
        // store still holds one row.
        assertEquals("数据已存在", refused.getString("errorInfo"));
        assertEquals("请按要求填写“名称”。", chart.notifications.get(chart.notifications.size() - 1));
        assertEquals(1, DataStore.all("homs_personalstyle").size());
    }

    @Test
    void updatingAPersonalStyleDeletedMeanwhileFailsWithoutSuccess() {
        ListView chart = OrgChartPages.openChart();
        chart.customEvent("customcontrolap", "savePersonalStyle", style(null, "Compact"));
        String id = DataStore.all("homs_personalstyle").get(0).getString("id");
        // meanwhile the style is deleted from its list
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("homs_personalstyle");
        // The list is opened with no parent, separate from the chart.
        ListView styles = (ListView) Host.open(list, null);
        styles.selectRows(Long.parseLong(id));
        assertTrue(styles.invokeOperation("delete").isSuccess());

        // The update does not send a reply; it throws KDBizException out of customEvent.
        KDBizException refused = assertThrows(KDBizException.class,
                () -> chart.customEvent("customcontrolap", "updatePersonalStyle", style(id, "Compact wide")));
        assertEquals("个性化样式不存在", refused.getMessage());
        // No success notice names the new title, and the deleted row is not recreated.
        assertFalse(chart.notifications.contains("个性化样式“Compact wide”保存成功"), chart.notifications.toString());
        assertTrue(DataStore.all("homs_personalstyle").isEmpty());
    }
}
