/*
 * Seeds Sales and Finance from 2020-01-01 and Later from 2990-01-01. It then opens the home page
 * card with no parent view and checks the card's count label and the list it opens when its number
 * or name is clicked.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import standin.DataStore;
import standin.form.Host;

/** The home page card counts the orgs in effect and opens the org list from its number and name. */
class AdminorgFastHomePageTest {

    @BeforeEach
    void seed() {
        DataStore.reset();
        ListView list = FastChg.openOrgList();
        FastChg.addOrg(list, "Sales", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));
        FastChg.addOrg(list, "Finance", 1040L, FastChg.ROOT, FastChg.day("2020-01-01"));
        // established in the far future: not yet in effect, so not counted
        FastChg.addOrg(list, "Later", 1040L, FastChg.ROOT, FastChg.day("2990-01-01"));
    }

    private static BaseView openCard() {
        FormShowParameter card = new FormShowParameter();
        card.setFormId("homs_adminorgcard");
        return Host.open(card, null);
    }

    @Test
    void countsTheOrgsInEffectAndOpensTheListOnAClickOfNumberOrName() {
        BaseView card = openCard();
        // The count is "3", with Later left out because it is not yet in effect.
        assertEquals("3", card.<Label>getControl("select_number").getText());

        card.click("select_number");
        card.click("select_name");
        // Each click shows one form, so two are shown. The second is the org list over
        // haos_adminorgdetail, and a page with the list's form id is among the card's child views.
        assertEquals(2, card.shownForms.size());
        ListShowParameter list = (ListShowParameter) card.shownForms.get(1);
        assertEquals("haos_adminorglist", list.getFormId());
        assertEquals("haos_adminorgdetail", list.getBillFormId());
        assertNotNull(FastChg.child(card, "haos_adminorglist"));
    }
}
