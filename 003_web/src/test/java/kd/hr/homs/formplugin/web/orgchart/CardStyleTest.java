/*
 * Tests the card style page end to end. In the first test a card style is filled through
 * CardStyles, saved, and read back from DataStore by its number. The page is then reopened by
 * primary key to run disable and enable, and the stored enable flag reads "0" after disable and
 * "1" after enable. In the second test a chart style that uses the card style is saved first, and
 * disabling the card is then refused with the reference message while its stored flag stays "1".
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.form.Host;

/** Card styles (homs_cardstyle: CardStylePlugin, its save, enable and disable operations). */
class CardStyleTest {

    @BeforeEach
    void seed() {
        DataStore.reset();
    }

    @Test
    void aCardStyleIsEditedSavedDisabledAndEnabled() {
        BaseView page = CardStyles.openNew("homs_cardstyle");
        CardStyles.fill(page, "Org card", "C01");
        OperationResult saved = page.invokeOperation("save");
        assertTrue(saved.isSuccess(), saved.getAllErrorOrValidateInfo().toString());
        DynamicObject style = DataStore.select("homs_cardstyle", new QFilter("number", "=", "C01")).get(0);
        DynamicObjectCollection contents = style.getDynamicObjectCollection("cardentryentity");
        // There are two content rows because fill sends two card contents for dimension 1010, and
        // the second of these, 2002, carries the before-text.
        assertEquals(2, contents.size());
        assertEquals(2002L, contents.get(1).getLong("cardcontentid.id"));
        assertEquals("下级", contents.get(1).getString("beforecontent"));
        assertEquals(2, style.getDynamicObjectCollection("displayfield").size());
        // The org entry holds org 100000, which fill sets as adminorg.
        assertEquals(100000L, style.getDynamicObjectCollection("orgentryentity").get(0).getLong("adminorgid.id"));

        BillShowParameter edit = new BillShowParameter();
        edit.setFormId("homs_cardstyle");
        edit.setPkId(style.getPkValue());
        BaseView opened = Host.open(edit, null);
        assertTrue(opened.invokeOperation("disable").isSuccess());
        // The stored row is read again after each operation, so the flag reflects what the
        // operation saved, not what the page holds.
        assertEquals("0", DataStore.find("homs_cardstyle", style.getPkValue()).getString("enable"));
        assertTrue(opened.invokeOperation("enable").isSuccess());
        assertEquals("1", DataStore.find("homs_cardstyle", style.getPkValue()).getString("enable"));
    }

    @Test
    void disablingACardStyleThatAnEnabledChartStyleUsesIsRefused() {
        long card = CardStyles.make("Org card", "C01");
        // Saving this enabled chart style creates the reference that the disable check finds.
        assertTrue(CardStyles.fillChartStyle("Org chart", "S01", card).invokeOperation("save").isSuccess());

        BillShowParameter edit = new BillShowParameter();
        edit.setFormId("homs_cardstyle");
        edit.setPkId(card);
        // The card is opened fresh by its id, as a person reopening it from the list would, rather
        // than from the page that made it.
        OperationResult disabled = Host.open(edit, null).invokeOperation("disable");
        assertFalse(disabled.isSuccess());
        List<?> errors = disabled.getAllErrorOrValidateInfo();
        assertTrue(errors.toString().contains("该卡片样式已被结构图样式引用不能禁用。"), errors.toString());
        assertEquals("1", DataStore.find("homs_cardstyle", card).getString("enable"));
    }
}
