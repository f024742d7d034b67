/*
 * Tests the chart style page: picking a card style for each dimension, saving, disabling and
 * enabling, and the save checks. Before each test the store is reset and one card style, C01, is
 * made, and its id is kept in card. The first test checks the selection the page sends to its
 * custom control, then the saved entries for card style with dimension, org, and dimension list,
 * and then the enable flag. The second test shows a repeated name refused, and a save refused once
 * the referenced card style's enable flag has been set to "0" in the store.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/** Chart styles (homs_chartstyle: OrgChartStyleEditPlugin, OrgChartStyleCheckValidator). */
class ChartStyleTest {
    /**
     * The id of the card style made in seed; every chart style in these tests points at it.
     */
    private long card;

    @BeforeEach
    void seed() {
        DataStore.reset();
        card = CardStyles.make("Org card", "C01");
    }

    @Test
    void aChartStyleIsEditedWithACardStylePerDimensionSavedAndEnabled() {
        BaseView page = CardStyles.fillChartStyle("Org chart", "S01", card);
        JSONObject picked = OrgChartPages.lastSent(page, "customcontrolap");
        assertEquals("cardstyle", picked.getString("flag"));
        // The control receives the picked card style flagged cardstyle, with its id under data,
        // which is how the browser learns of the selection.
        assertEquals(String.valueOf(card), picked.getJSONObject("data").getString("id"));
        OperationResult saved = page.invokeOperation("save");
        assertTrue(saved.isSuccess(), saved.getAllErrorOrValidateInfo().toString());
        DynamicObject style = DataStore.select("homs_chartstyle", new QFilter("number", "=", "S01")).get(0);
        assertEquals(card, style.getDynamicObjectCollection("chartstyleentry").get(0).getLong("cardstyle.id"));
        assertEquals(1010L, style.getDynamicObjectCollection("chartstyleentry").get(0).getLong("carddimension.id"));
        assertEquals(100000L, style.getDynamicObjectCollection("chastyorgentry").get(0).getLong("adminorg.id"));
        assertEquals(1010L, style.getDynamicObjectCollection("crtstydimension").get(0).getLong("fbasedataid.id"));

        // Disable and enable run on the same page that saved, so the page already holds the stored
        // style.
        assertTrue(page.invokeOperation("disable").isSuccess());
        assertEquals("0", DataStore.find("homs_chartstyle", style.getPkValue()).getString("enable"));
        assertTrue(page.invokeOperation("enable").isSuccess());
        assertEquals("1", DataStore.find("homs_chartstyle", style.getPkValue()).getString("enable"));
    }

    @Test
    void aDuplicateNameOrADisabledCardStyleIsRefused() {
        assertTrue(CardStyles.fillChartStyle("Org chart", "S01", card).invokeOperation("save").isSuccess());
        OperationResult duplicate = CardStyles.fillChartStyle("Org chart", "S02", card).invokeOperation("save");
        assertTrue(duplicate.getAllErrorOrValidateInfo().toString().contains("“名称”已存在，请修改！"), duplicate.getAllErrorOrValidateInfo().toString());

        // a chart style whose card style has since been disabled (the state the save check guards against)
        DynamicObject disabled = DataStore.find("homs_cardstyle", card);
        // The flag is changed in the store rather than through the card page, because the card
        // page refuses to disable a card that an enabled chart style uses.
        disabled.set("enable", "0");
        DataStore.save(disabled);
        kd.bos.bill.BillShowParameter edit = new kd.bos.bill.BillShowParameter();
        edit.setFormId("homs_chartstyle");
        edit.setPkId(DataStore.select("homs_chartstyle", new QFilter("number", "=", "S01")).get(0).getPkValue());
        BaseView page = standin.form.Host.open(edit, null);
        page.getModel().setValue("name", "Wide chart");
        // Only the name is changed, yet the save fails on the disabled card style, and the stored
        // name stays Org chart.
        assertFalse(page.invokeOperation("save").isSuccess());
        assertEquals("组织卡片样式：“Org card”已被禁用，请重新选择。", page.notifications.get(page.notifications.size() - 1));
        assertEquals("Org chart", DataStore.select("homs_chartstyle", new QFilter("number", "=", "S01")).get(0).getString("name"));
        // the preset org and position chart styles and S01
        assertEquals(3, DataStore.all("homs_chartstyle").size());
    }
}
