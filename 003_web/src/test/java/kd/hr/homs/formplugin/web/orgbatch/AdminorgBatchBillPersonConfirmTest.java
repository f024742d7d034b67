/*
 * Checks that a bill disabling an org with a person in post stops at a confirm before save and
 * before submit-effect, and that answering Yes runs the held-back operation. Save returns
 * unsuccessfully with allowDisableSaveWithPerson and stores nothing until Yes. Submit-effect first
 * asks allowDisableSubmitEffectWithPerson, and only its Yes leads on to the usual effect_confirm.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import static kd.hr.homs.formplugin.web.orgbatch.BatchBillPages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import standin.DataStore;

/** Saving or making effective a bill that disables an org with people in post asks first; the answer runs the operation. */
class AdminorgBatchBillPersonConfirmTest {
    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void disablingAnOrgWithPeopleInPostIsConfirmedBeforeSaveAndEffect() {
        long sales = fastAddOrg("Sales", 100000L);
        // a person in post in Sales
        DataStore.insert("hrpi_empposorgrel", "id", 9001L, "adminorg", sales, "name", "Zhang San", "number", "E001");
        BaseView bill = newBill();
        pick(bill, "disable", versionInEffect(sales));
        long billId = bill.getModel().getDataEntity().getLong("id");

        // Save comes back unsuccessful because it waits for the answer; the bill and its rows are
        // written only after Yes.
        assertFalse(bill.invokeOperation("save").isSuccess());
        Map<String, Object> confirm = bill.confirms.get(bill.confirms.size() - 1);
        assertEquals("allowDisableSaveWithPerson", confirm.get("callBackId"));
        assertEquals("[Sales]下存在在职人员，是否确认停用？", confirm.get("msg"));
        assertEquals(0, storedRows(billId).size());
        bill.answerConfirm("allowDisableSaveWithPerson", MessageBoxResult.Yes);
        assertEquals(1, storedRows(billId).size());
        assertNotNull(DataStore.find("homs_orgbatchchgbill", billId));

        // The person check comes before the effect prompt: effect_confirm appears only once the
        // person confirm is answered Yes.
        bill.invokeOperation("donothing_submiteffect");
        assertEquals("allowDisableSubmitEffectWithPerson", bill.confirms.get(bill.confirms.size() - 1).get("callBackId"));
        bill.answerConfirm("allowDisableSubmitEffectWithPerson", MessageBoxResult.Yes);
        assertEquals("effect_confirm", bill.confirms.get(bill.confirms.size() - 1).get("callBackId"));
    }
}
