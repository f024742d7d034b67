/*
 * Tests two small pop-ups of the batch org change bill by opening them through Host and reading
 * what they render. The first test stores a prompt row in hrcs_prompt, keyed by form id and
 * control key, opens the bill, clicks vectorap, and checks that the instruction page opens
 * floating with that HTML in its htmlap control. The second passes a list of number-and-name maps
 * as the nameAndNumber custom parameter and checks that each map becomes one row of the tips
 * page's entry, in the order given.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.mvc.base.BaseView;
import standin.DataStore;
import standin.form.Host;

/**
 * The chart's instruction pop-up (homs_cubeinstruction) and the list of bills that failed (homs_orgbatchbilltips).
 */
public class CubeInstructionAndTipsTest {

    @BeforeEach
    public void setUp() {
        // The store is reset before each test so that the prompt row inserted by the first test
        // cannot reach the second.
        DataStore.reset();
    }

    @Test
    public void instructionOpensFloatingFromTheBillWithItsPromptText() {
        // the prompt text an administrator keeps for the instruction page
        DataStore.insert("hrcs_prompt", "formid", "homs_cubeinstruction", "key", "hintap", "content", "<p>Drag an org to move it</p>");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("homs_orgbatchchgbill");
        BaseView bill = Host.open(parameter, null);

        bill.click("vectorap");

        // The pop-up is read from the end of shownForms and childViews, because the click appends
        // the form it shows after any forms the bill opened earlier.
        FormShowParameter shown = bill.shownForms.get(bill.shownForms.size() - 1);
        assertEquals("homs_cubeinstruction", shown.getFormId());
        assertEquals(ShowType.Floating, shown.getOpenStyle().getShowType());
        BaseView instruction = (BaseView) bill.childViews.get(bill.childViews.size() - 1);
        assertEquals("<p>Drag an org to move it</p>", instruction.<Html>getControl("htmlap").getConent());
    }

    @Test
    public void tipsListShowsTheNumbersAndNamesItIsGiven() {
        Map<String, String> first = new HashMap<>();
        first.put("number", "BILL-001");
        first.put("name", "Sales");
        Map<String, String> second = new HashMap<>();
        second.put("number", "BILL-002");
        second.put("name", "East");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("homs_orgbatchbilltips");
        // The maps go in as one list, so the expected row count is the list's length: two maps
        // here give two entry rows.
        parameter.setCustomParam("nameAndNumber", Arrays.asList(first, second));

        BaseView tips = Host.open(parameter, null);

        List<DynamicObject> rows = tips.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("BILL-001", rows.get(0).getString("number"));
        assertEquals("East", rows.get(1).getString("name"));
    }
}
