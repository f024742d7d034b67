/*
 * Drives the enable operation of the org difference list against DataStore and then reads back
 * every table it writes. Setup empties the store, syncs the rows into a list view and completes
 * rows 2 and 3 through their own bill form. Each test therefore starts with two rows that have a
 * type and a founding date, and with row 4, which has neither. The tests select rows on that
 * shared list and invoke enable. They then check the difference row, its struct row, the admin org
 * detail, the change record, the change entry and the change transaction.
 */
package kd.hr.homs.formplugin.web.orgdifftemp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;
import standin.form.Host;

/** A person enables org difference rows from their list: they become HR admin orgs. */
class OrgDiffTempEnableTest {
    /**
     * Shared list view: both tests select rows on it and invoke enable here.
     */
    private ListView list;

    @BeforeEach
    void seed() {
        // Runs first, so each test sees only the rows seeded below.
        DataStore.reset();
        // the rows come from the sync, and two of them are completed on their form
        list = OrgDiffPages.syncFourOrgs();
        // Only rows 2 and 3 are completed; row 4 is left without type and date so the second test
        // can mix a complete row with an incomplete one.
        complete(2L);
        complete(3L);
    }

    /** A person opens the row, makes it a department founded today and saves it. */
    private static void complete(long id) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("homs_orgdifftemp");
        parameter.setPkId(id);
        // Opens the difference row's own bill form by its primary key.
        BaseView bill = Host.open(parameter, null);
        bill.getModel().setValue("adminorgtype", 1040L);
        // Changing the type is followed by a confirmation keyed select_orgtype, which is answered
        // Yes before the date is set.
        bill.answerConfirm("select_orgtype", MessageBoxResult.Yes);
        // Truncated to the day so it equals the bsed that the enable test compares, which
        // truncates the same way.
        bill.getModel().setValue("establishmentdate", HRDateTimeUtils.truncateDate(new Date()));
        OperationResult saved = bill.invokeOperation("save");
        // The save's messages become the failure text, so a refused completion shows why setup
        // broke.
        assertTrue(saved.isSuccess(), OrgDiffPages.messages(saved));
    }

    @Test
    void twoSelectedRowsBecomeHrAdminOrgs() {
        list.selectRows(2L, 3L);
        // A single enable operation covers both selected rows.
        OperationResult result = list.invokeOperation("enable");
        assertTrue(result.isSuccess(), OrgDiffPages.messages(result));
        for (long id : new long[]{2L, 3L}) {
            assertEquals("1", DataStore.find("homs_orgdifftemp", id).getString("enable"));
            assertEquals("1", DataStore.select("homs_orgdiffstruct", new QFilter("adminorg", "=", id)).get(0).getString("enable"));
            // The admin org detail is stored under the same id as the difference row and carries
            // over type 1040 and today's date as bsed.
            DynamicObject org = DataStore.find("haos_adminorgdetail", id);
            assertEquals("1", org.getString("enable"));
            assertEquals(1040L, org.getLong("adminorgtype.id"));
            assertEquals(HRDateTimeUtils.truncateDate(new Date()), org.getDate("bsed"));
            assertEquals(2, DataStore.select("haos_adminorgdetail", new QFilter("boid", "=", id)).size(), "the org and its first version");
            // Each enabled org gets exactly one change record and one change entry, and the
            // entry's change type is 1010.
            assertEquals(1, DataStore.select("homs_orgchgrecord", new QFilter("adminorg", "=", id)).size());
            List<DynamicObject> changes = DataStore.select("homs_orgchgentry", new QFilter("orgentry", "=", id));
            assertEquals(1, changes.size());
            assertEquals(1010L, changes.get(0).getLong("changetype.id"));
        }
        // Row 3 ends up with row 2 as its parent org.
        assertEquals(2L, DataStore.find("haos_adminorgdetail", 3L).getLong("parentorg.id"));
        // Both rows go through one change transaction, not one per row.
        assertEquals(1, DataStore.all("haos_changetransaction").size());
    }

    @Test
    void aRowMissingItsTypeAndDateIsRefusedAndStaysAsItWasWhileTheOtherGoesOn() {
        // Row 4 was never completed in setup, so it has neither type nor founding date.
        list.selectRows(2L, 4L);
        OperationResult result = list.invokeOperation("enable");
        // The operation as a whole fails, yet getSuccessPkIds lists row 2: rows are judged one by
        // one, and a refused row does not undo the others.
        assertFalse(result.isSuccess());
        // The escaped text is searched for among all the result's messages, and the messages are
        // printed if it is absent.
        assertTrue(OrgDiffPages.messages(result).contains("\u6210\u7acb\u65e5\u671f"), OrgDiffPages.messages(result));
        assertEquals(Collections.singletonList(2L), result.getSuccessPkIds());
        assertEquals("1", DataStore.find("homs_orgdifftemp", 2L).getString("enable"));
        // Row 4 keeps enable 0, and no admin org detail is created under its id.
        assertEquals("0", DataStore.find("homs_orgdifftemp", 4L).getString("enable"));
        assertTrue(DataStore.select("haos_adminorgdetail", new QFilter("boid", "=", 4L)).isEmpty());
    }
}
