/*
 * Edits rows of homs_orgdifftemp produced by the sync that OrgDiffPages.syncFourOrgs runs: Group
 * 100000, Sales 2, Sales East 3 under Sales, and Finance 4. Row 3 is opened as a bill. One test
 * changes its type and parent, then checks the saved row and the homs_orgdiffstruct rows. The
 * other checks that a duplicate name, an empty parent or a future establishment date each make the
 * save fail, leaving the stored row and its structure unchanged.
 */
package kd.hr.homs.formplugin.web.orgdifftemp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;
import standin.form.Host;

/** A person edits an org difference row and saves it. */
class OrgDiffTempEditSaveTest {
    @BeforeEach
    void seed() {
        DataStore.reset();
        // the difference rows come from the sync a person runs on the org differences list
        OrgDiffPages.syncFourOrgs();
    }

    /**
     * The difference row is opened by primary key. After the sync, row 3 is Sales East.
     */
    private static BaseView openRow(long id) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("homs_orgdifftemp");
        bill.setPkId(id);
        return Host.open(bill, null);
    }

    /**
     * The first structure row whose adminorg matches is used, one row per org being expected.
     */
    private static DynamicObject struct(long orgId) {
        return DataStore.select("homs_orgdiffstruct", new QFilter("adminorg", "=", orgId)).get(0);
    }

    @Test
    void typeChangeShowsItsFieldsAndAParentChangeMovesTheStructureRow() {
        BaseView bill = openRow(3L);
        // a row without a type opens as a group
        assertEquals(1010L, bill.getModel().getDataEntity().getLong("adminorgtype.id"));
        assertFalse(bill.visible.get("dept_flex"));

        // Changing the type asks for confirmation under select_orgtype. Only after a Yes does the
        // department panel show and the group and company panels hide.
        bill.getModel().setValue("adminorgtype", 1040L);
        assertEquals("select_orgtype", bill.confirms.get(0).get("callBackId"));
        bill.answerConfirm("select_orgtype", MessageBoxResult.Yes);
        assertTrue(bill.visible.get("dept_flex"));
        assertFalse(bill.visible.get("group_flex"));
        assertFalse(bill.visible.get("company_flex"));

        // Moving the row under the root gives index 2, because the root already has Sales and
        // Finance as children.
        bill.getModel().setValue("parentorg", 100000L);
        // ordered after Sales and Finance, the root's rows
        assertEquals(2, bill.getModel().getDataEntity().getInt("index"));
        // Today is used as the establishment date, since a later date is refused, as the other
        // test shows.
        bill.getModel().setValue("establishmentdate", HRDateTimeUtils.truncateDate(new Date()));
        OperationResult result = bill.invokeOperation("save");
        assertTrue(result.isSuccess(), OrgDiffPages.messages(result));

        DynamicObject saved = DataStore.find("homs_orgdifftemp", 3L);
        assertEquals(100000L, saved.getLong("parentorg.id"));
        assertEquals(1040L, saved.getLong("adminorgtype.id"));
        assertEquals("1", saved.getString("ischange"));
        String rootLong = struct(100000L).getString("structlongnumber");
        String moved = struct(3L).getString("structlongnumber");
        assertEquals(100000L, struct(3L).getLong("parentorg.id"));
        // The moved structure row takes the root's long number, "!" and its own structnumber. Its
        // level becomes 2, one below the Group's level 1.
        assertEquals(rootLong + "!" + saved.getString("structnumber"), moved);
        assertEquals(2, struct(3L).getInt("level"));
        // Sales had Sales East as its only child, so after the move it becomes a leaf.
        assertTrue(struct(2L).getBoolean("isleaf"), "Sales lost its only child");
    }

    @Test
    void aDuplicateNameAMissingParentOrAFutureEstablishmentDateIsRefused() {
        BaseView bill = openRow(3L);
        bill.getModel().setValue("parentorg", 100000L);
        bill.getModel().setValue("name", "Finance");
        bill.getModel().setValue("establishmentdate", HRDateTimeUtils.truncateDate(new Date()));
        OperationResult duplicate = bill.invokeOperation("save");
        assertFalse(duplicate.isSuccess());
        assertTrue(OrgDiffPages.messages(duplicate).contains("\u540c\u540d"), OrgDiffPages.messages(duplicate));

        // The bill is reopened so each refused case starts from the stored row, not from the
        // previous failed edits.
        bill = openRow(3L);
        bill.getModel().setValue("parentorg", null);
        OperationResult noParent = bill.invokeOperation("save");
        assertFalse(noParent.isSuccess());
        assertTrue(OrgDiffPages.messages(noParent).contains("\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7"), OrgDiffPages.messages(noParent));

        bill = openRow(3L);
        // The establishment date is set one day past today.
        bill.getModel().setValue("establishmentdate", HRDateTimeUtils.addDay(HRDateTimeUtils.truncateDate(new Date()), 1));
        OperationResult future = bill.invokeOperation("save");
        assertFalse(future.isSuccess());
        assertTrue(OrgDiffPages.messages(future).contains("\u6210\u7acb\u65e5\u671f"), OrgDiffPages.messages(future));

        // After three refused saves, the stored name, the parent and the structure row's parent
        // are still the synced ones.
        DynamicObject stored = DataStore.find("homs_orgdifftemp", 3L);
        assertEquals("Sales East", stored.getString("name"));
        assertEquals(2L, stored.getLong("parentorg.id"));
        assertEquals(2L, struct(3L).getLong("parentorg.id"));
    }
}
